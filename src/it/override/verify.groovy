def installed = new File(localRepositoryPath, 'it/override/1.0')
assert new File(installed, 'override-1.0-plugin.zip').file && !new File(installed, 'override-1.0.jar').exists()
