assert new File(basedir, 'target/skip-1.0.jar').file
assert !new File(basedir, 'target/plugin-workspace').exists() && !new File(basedir, 'target/skip-1.0-plugin.zip').exists()
