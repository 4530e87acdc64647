/*
 * Repackages a jar project as a distributable plugin zip. It unzips the built jar into a workspace
 * under the build directory and finds the plugin info properties, either in the jar or by
 * unpacking them from dependencies. Parameters that are still unset are filled from those
 * properties, and plugin header fields are appended to the unzipped manifest. The assembly plugin
 * then zips the workspace using a bundled descriptor, and the zip is attached with classifier
 * "plugin". When asked, the zip also replaces the project's main artifact. Every other plugin is
 * run through executeMojo with the same project, session and plugin manager, so each step sees the
 * project changes made by the one before.
 */
package com.renvora.plugin;

import static org.twdata.maven.mojoexecutor.MojoExecutor.*;

import com.google.inject.internal.util.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Generates a plugin artifact of a project to be distributed.
 *
 */
@Mojo( name = "generate-plugin", defaultPhase = LifecyclePhase.PACKAGE, requiresDependencyResolution = ResolutionScope.COMPILE, requiresProject = true)
public class GenerateMojo extends AbstractMojo
{
	/**
	 * Looked up at the root of the unzipped jar, then copied or unpacked into the plugin-info
	 * folder of the workspace, where it is read.
	 */
	private static final String PLUGIN_INFO_FILE = "ods.plugin.info";
	private static final String PLUGIN_INFO_FILE_DIR = "plugin-info";
	/**
	 * Relative to the project base directory, while the workspace and manifest paths start from
	 * the build directory, so both name the same folder only when the build directory is "target"
	 * under the base directory.
	 */
	private static final String ARTIFACT_UNZIP_TARGET = "target/plugin-workspace/plugin-classes";
	/**
	 * Holds project expressions rather than a concrete name and is passed unchanged into the unzip
	 * configuration.
	 */
	private static final String DEFAULT_ARTIFACT = "target/${project.artifactId}-${project.version}.jar";
	/**
	 * The attach step expects the assembly step to have written the zip under this name.
	 */
	private static final String PLUGIN_ARTIFACT = "target/${project.artifactId}-${project.version}-plugin.zip";

	/**
	 * When true, execute returns before the workspace is touched.
	 */
	@Parameter( property = "skip", readonly = false, defaultValue = "false" )
	private boolean skip;

	/**
	 * When not set, the value is read from the plugin info file if one was found.
	 */
	@Parameter( property = "pluginProvider", readonly = false )
	private String pluginProvider;
	/**
	 * When null, the Plugin-Id header falls back to the project's artifactId; unlike provider,
	 * class and description, it is never read from the info file.
	 */
	@Parameter( property = "pluginId", readonly = false )
	private String pluginId;
	/**
	 * When null, the Plugin-Version header uses the project version.
	 */
	@Parameter( property = "pluginVersion", readonly = false )
	private String pluginVersion;
	/**
	 * Explicit value first, then plugin.description from the info file, then the project
	 * description, then an empty string.
	 */
	@Parameter( property = "pluginDescription", readonly = false )
	private String pluginDescription;
	/**
	 * Required: after the info file fallback a null value fails the build.
	 */
	@Parameter( property = "pluginClass", readonly = false )
	private String pluginClass;
	/**
	 * A null value becomes an empty Plugin-Dependencies header.
	 */
	@Parameter( property = "pluginDependencies", readonly = false )
	private String pluginDependencies;
	/**
	 * When true, the zip replaces the jar as the project's main artifact.
	 */
	@Parameter( property = "overrideDefaultArtifact", readonly = false, defaultValue = "false")
	private boolean overrideDefaultArtifact;

	/**
	 * The project whose artifact and attached artifacts are changed in place in the last step.
	 */
	@Component
	protected MavenProject project;
	@Component
	private MavenSession mavenSession;
	@Component
	private BuildPluginManager pluginManager;

	/**
	 * The steps must run in this order: workspace, unzip, info file, manifest, assembly, attach,
	 * swap. Each step reads files or project state that the one before it leaves.
	 */
	public void execute() throws MojoExecutionException
	{
		if( skip )
		{
			return;
		}

		// The first step unzips the built jar, so other packagings are rejected up front.
		if( !"jar".equalsIgnoreCase(project.getPackaging()) )
		{
			throw new MojoExecutionException( "RenvoRa Plugin Maven Plugin can only be used on projects with packacing type: jar" );
		}

		File baseDirectory = project.getBasedir();
		File buildDirectory = new File( project.getBuild().getDirectory() );

		File pluginWorkspace = new File( buildDirectory, "plugin-workspace" );
		// Clearing the workspace drops the old manifest, info file and dependency markers, so each
		// run starts from the current jar.
		FileUtils.deleteQuietly( pluginWorkspace );
		pluginWorkspace.mkdirs();

		File assemblyFile = new File( pluginWorkspace, "assembly.xml" );
		try
		{
			// The descriptor ships as a classpath resource of this plugin and is written to disk
			// because the assembly plugin is given a file path.
			try( InputStream is = readResourceFileAsStream("assembly.xml");
				FileOutputStream os = new FileOutputStream( assemblyFile ) )
			{
				IOUtils.copy( is, os );
			}
		}
		catch( IOException ex )
		{
			throw new RuntimeException( "Failed to write assembly.xml", ex );
		}

		// Step 1: unzip the jar to get access to its meta data
		executeMojo(
				plugin(
						groupId( "org.apache.maven.plugins" ),
						artifactId( "maven-antrun-plugin" ),
						version( "1.6" )
						),
				goal( "run"),
				configuration( // 
						element(name("target"), // 
								element("unzip", // 
										attributes( // 
												attribute("src", DEFAULT_ARTIFACT), //
												attribute("dest", ARTIFACT_UNZIP_TARGET) //
										) //
								) //
						) //
				),
				executionEnvironment( // 
						project, // 
						mavenSession, //
						pluginManager //
						) //
		);

		// A copy inside the jar itself takes precedence, and dependencies are searched only when
		// it is absent.
		File artifactUnzipTarget = new File( baseDirectory, ARTIFACT_UNZIP_TARGET );
		File currentOdsPluginInfo = new File( artifactUnzipTarget, PLUGIN_INFO_FILE );
		File odsPluginInfoDir = new File( pluginWorkspace, PLUGIN_INFO_FILE_DIR );
		odsPluginInfoDir.mkdirs();
		File finalOdsPluginInfo = new File( odsPluginInfoDir, PLUGIN_INFO_FILE );
		if( currentOdsPluginInfo.exists() )
		{
			try
			{
				FileUtils.copyFile( currentOdsPluginInfo, finalOdsPluginInfo );
			} 
			catch( IOException ie )
			{
				throw new MojoExecutionException( 
						"Failed to copy plugin info file from " + currentOdsPluginInfo.getAbsolutePath() + " to "+finalOdsPluginInfo.getAbsolutePath(), 
						ie
						);
			}
		}
		else
		{  // if the plugin info file was part of a dependency (not the artefact itself), then unzip the dependency
			// The includes filter limits unpacking to the info file. If several dependencies carry
			// one, they all unpack into the same folder.
			executeMojo(
					plugin(
							groupId( "org.apache.maven.plugins" ),
							artifactId( "maven-dependency-plugin" ),
							version( "3.0.0" )
							),
					goal( "unpack-dependencies" ),
					configuration( // 
							element(name("includes"), PLUGIN_INFO_FILE), // 
							element( name("outputDirectory"), odsPluginInfoDir.getAbsolutePath() ), //
							// markers kept in the workspace are cleared with it, so each run unpacks again
							element( name("markersDirectory"), new File( pluginWorkspace, "dependency-markers" ).getAbsolutePath() ) //
					),
					executionEnvironment( // 
							project, // 
							mavenSession, //
							pluginManager //
							) //
			);
			// target/plugin-workspace/plugin-info/ods.plugin.info
		}

		Properties pluginInfoProperties = new Properties();
		// If neither source provided the file, the properties stay empty and only explicit
		// parameters count.
		if( finalOdsPluginInfo.exists() )
		{
			try
			{
				try( FileInputStream fis = new FileInputStream( finalOdsPluginInfo ) )
				{
					pluginInfoProperties.load( fis );
				}
			}
			catch( IOException ie )
			{
				throw new MojoExecutionException( "Failed to read properties from "+finalOdsPluginInfo.getAbsolutePath(), ie );
			}

			// A file value only fills a parameter that is still null, so a configured value always
			// wins.
			pluginProvider = pluginProvider != null ? pluginProvider : pluginInfoProperties.getProperty( "plugin.provider" );
			pluginClass = pluginClass != null ? pluginClass : pluginInfoProperties.getProperty( "plugin.class" );
			pluginDescription = pluginDescription != null ? pluginDescription : pluginInfoProperties.getProperty( "plugin.description" );
		}
		
		// Checked only after the fallbacks, so a value from either source satisfies it.
		if( pluginProvider == null )
		{
			throw new MojoExecutionException( "No value found for pluginProvider found in either plugin definition or in "+PLUGIN_INFO_FILE );
		}
		if( pluginClass == null )
		{
			throw new MojoExecutionException( "No value is set for pluginClass found in plugin declaration or in "+PLUGIN_INFO_FILE );
		}

		// Read only from the info file. Only "collector" has a handler, and any other value is
		// ignored.
		String pluginType = pluginInfoProperties.getProperty( "plugin.type" );
		if( pluginType != null )
		{
			switch( pluginType )
			{
			case "collector":
				configureCollectorPlugin( pluginWorkspace, pluginInfoProperties );
				break;
			}
		}

		// The manifest of the unzipped jar, which the assembly step packs with the rest of the
		// classes.
		File manifestFile = new File( pluginWorkspace, "plugin-classes/META-INF/MANIFEST.MF" );
		// For example, with no parameter, no plugin.description in the file and no project
		// description, the header becomes "Plugin-Description: " with an empty value.
		String usedPluginDescription = 
				pluginDescription != null ? 
						pluginDescription : 
							(project.getDescription() != null ? 
									project.getDescription() : "" //
							);
		// Blank lines are dropped because an empty line ends a manifest's main section, and
		// headers after it would no longer belong to that section.
		List<String> existingManifestLines = Lists.newArrayList();
		if( manifestFile.exists() )
		{
			try
			{
				FileUtils.readLines( manifestFile ).forEach( (String line) -> {
					if( line != null && !line.isEmpty() )
					{
						existingManifestLines.add( line );
					}
				});
			}
			catch( IOException | RuntimeException ie )
			{
				throw new MojoExecutionException( "Failed to read original manifestFile", ie );
			}
		}

		// For example, with pluginId unset and artifactId "foo", the first line becomes
		// "Plugin-Id: foo".
		List<String> manifestLines = Arrays.asList(
				"Plugin-Id: " + (pluginId == null ? project.getArtifactId() : pluginId),
				"Plugin-Provider: "+pluginProvider,
				"Plugin-Version: " + (pluginVersion == null ? project.getVersion() : pluginVersion ),
				"Plugin-Description: "+usedPluginDescription,
				"Plugin-Class: " + pluginClass,
				"Plugin-Dependencies: "+(pluginDependencies == null ? "" : pluginDependencies)
		);
		// the new fields are appended after the existing non-empty lines
		try
		{
			// The first write replaces the file and the second appends. Swapping the flags or the
			// order would lose either the old headers or the new ones.
			FileUtils.writeLines( manifestFile, existingManifestLines, false );
			FileUtils.writeLines( manifestFile, manifestLines, true );
		}
		catch( IOException ex )
		{
			throw new MojoExecutionException( "Failed to write to "+manifestFile.getAbsolutePath(), ex );
		}

		//####################################################################################################################
		// Step 3: create artifact
		executeMojo(
				plugin(
						groupId( "org.apache.maven.plugins" ),
						artifactId( "maven-assembly-plugin" ),
						version( "2.5.3" )
						),
				goal( "single" ),
				configuration( // 
						element( name( "descriptor"), assemblyFile.getAbsolutePath() ), //
						element( name( "appendAssemblyId"), "true" ), //
						element( name( "attach"), "false" ) //
				),
				executionEnvironment( // 
						project, // 
						mavenSession, //
						pluginManager //
						) //
		);

		//####################################################################################################################
		// Step 4: register artifact (optionally replacing the original artifact)
		if( overrideDefaultArtifact )
		{
			// to be able to override the default artefact, we first need to give it a fake artefact
			DefaultArtifact placeholder = new DefaultArtifact(
					project.getGroupId(),
					project.getArtifactId(),
					project.getVersion(),
					project.getArtifact().getScope(),
					project.getArtifact().getType(),
					"placeholder",
					project.getArtifact().getArtifactHandler() );
			// A fresh artifact with classifier "placeholder" takes the main artifact slot before
			// attaching. The final step then replaces it with the zip.
			project.setArtifact( placeholder );
		}
		// Attaches the zip to the project with classifier "plugin" and type "zip", giving it the
		// coordinates looked for below.
		executeMojo(
				plugin(
						groupId( "org.codehaus.mojo" ),
						artifactId( "build-helper-maven-plugin" ),
						version( "1.3" )
						),
				goal( "attach-artifact"),
				configuration( // 
						element( // 
								name( "artifacts" ), //
								element( //
										name( "artifact" ), //
										element( //
												name( "file" ), //
												PLUGIN_ARTIFACT //
										), //
										element( //
												name( "classifier" ), //
												"plugin" //
										), //
										element( //
												name( "type" ), //
												"zip" //
										) //
								) //
						)
				),
				executionEnvironment( // 
						project, // 
						mavenSession, //
						pluginManager //
						) //
		);

		if( overrideDefaultArtifact )
		{
			// the artifacs are now attached, so the actual artifact of the project needs to be swapped with the plugin one
			Artifact pluginArtifact = null;
			Iterator<Artifact> it = project.getAttachedArtifacts().iterator();
			while( it.hasNext() )
			{
				Artifact artifact = it.next();
				// Every attached artifact with this classifier is removed so the zip is not also
				// left attached. If several match, the last one becomes the main artifact.
				if( "plugin".equals( artifact.getClassifier() ) )
				{
					pluginArtifact = artifact;
					it.remove();
				}
			}
			// set the main artifact to be the plugin one
			project.setArtifact( convertToDefaultArtifact( pluginArtifact ) );
		}
	}

	/**
	 * Copies the coordinates, classifier included, into a new artifact. It is marked resolved and
	 * points at the same file, so the main artifact refers to the zip already on disk.
	 */
	private DefaultArtifact convertToDefaultArtifact( Artifact artifact )
	{
		DefaultArtifact result = new DefaultArtifact( 
				artifact.getGroupId(), 
				artifact.getArtifactId(), 
				artifact.getVersion(), 
				artifact.getScope(), 
				artifact.getType(), 
				artifact.getClassifier(), 
				artifact.getArtifactHandler() //
		);
		result.setResolved( true );
		result.setFile( artifact.getFile() );
		return result;
	}

	/**
	 * Resolved through this plugin's own class loader, which returns null when the resource is
	 * absent.
	 */
	private InputStream readResourceFileAsStream( String resource )
	{
		return getClass().getClassLoader().getResourceAsStream( resource );
	}

	/**
	 * Called only for plugin.type "collector". The workspace and properties are left untouched, so
	 * collector plugins are packaged like any other.
	 */
	private void configureCollectorPlugin( File pluginWorkspace, Properties pluginInfo ) throws MojoExecutionException
	{
		// nothing to configure
	}

}
