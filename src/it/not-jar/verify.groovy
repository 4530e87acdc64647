assert new File(basedir, 'build.log').text.contains('can only be used on projects with packacing type: jar')
