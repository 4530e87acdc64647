def zip = new java.util.zip.ZipFile(new File(basedir, 'target/params-1.0-plugin.zip'))
def lines = zip.getInputStream(zip.getEntry('classes/META-INF/MANIFEST.MF')).text.readLines()
assert lines.takeRight(6) == ['Plugin-Id: param-id', 'Plugin-Provider: Param Provider', 'Plugin-Version: 2.0',
	'Plugin-Description: Param description', 'Plugin-Class: param.Plugin', 'Plugin-Dependencies: other@1.0']
