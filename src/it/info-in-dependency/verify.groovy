def zip = new java.util.zip.ZipFile(new File(basedir, 'app/target/app-1.0-plugin.zip'))
assert zip.getEntry('lib/info-1.0.jar')
def lines = zip.getInputStream(zip.getEntry('classes/META-INF/MANIFEST.MF')).text.readLines()
assert lines.takeRight(6) == ['Plugin-Id: app', 'Plugin-Provider: Dep Provider', 'Plugin-Version: 1.0',
	'Plugin-Description: Dep description', 'Plugin-Class: dep.Plugin', 'Plugin-Dependencies: ']
