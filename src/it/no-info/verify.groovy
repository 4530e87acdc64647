def log = new File(basedir, 'build.log').text
assert log.contains('No value found for pluginProvider found in either plugin definition or in ods.plugin.info')
assert log.contains('No value is set for pluginClass found in plugin declaration or in ods.plugin.info')
def zip = new java.util.zip.ZipFile(new File(basedir, 'target/no-info-1.0-plugin.zip'))
def lines = zip.getInputStream(zip.getEntry('classes/META-INF/MANIFEST.MF')).text.readLines()
assert lines.takeRight(6) == ['Plugin-Id: no-info', 'Plugin-Provider: Acme', 'Plugin-Version: 1.0',
	'Plugin-Description: ', 'Plugin-Class: it.Plugin', 'Plugin-Dependencies: ']
