def zip = new java.util.zip.ZipFile(new File(basedir, 'target/basic-1.0-plugin.zip'))
assert zip.getEntry('classes/it/Basic.class') && zip.getEntry('lib/commons-io-2.16.1.jar')
def lines = zip.getInputStream(zip.getEntry('classes/META-INF/MANIFEST.MF')).text.readLines()
assert lines[0] == 'Manifest-Version: 1.0' && lines.size() > 6
assert lines.takeRight(6) == ['Plugin-Id: basic', 'Plugin-Provider: Acme', 'Plugin-Version: 1.0',
	'Plugin-Description: Basic plugin', 'Plugin-Class: it.Basic', 'Plugin-Dependencies: ']
def installed = new File(localRepositoryPath, 'it/basic/1.0')
assert new File(installed, 'basic-1.0-plugin.zip').file && new File(installed, 'basic-1.0.jar').file
