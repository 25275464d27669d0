// Build step (initialize phase): puts the AndroidX AARs named in ${androidx.roots} on the
// classpath and runs Debian's aapt over their resources and the app's.
// 1. collects the roots' transitive graph without conflict resolution and keeps the highest
//    version of each groupId:artifactId (dependencyManagement, the compose BOM included, wins),
//    then collects again, still unresolved, with those versions managed;
// 2. resolves each node as .aar, else .jar, unzips the AARs under target/aars and adds their
//    classes.jar and libs/*.jar as system-scope dependencies;
// 3. runs aapt: target/resources.ap_ and an R class for the app and each library, and writes the
//    test_config.properties that Robolectric reads.
import org.apache.maven.model.Dependency as MavenDependency
import org.apache.maven.model.Exclusion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def roots = project.properties['androidx.roots'].split(',')*.trim().findAll { it }
// a pinned KMP root module pins its -android artifact too
def pins = [:]
project.dependencyManagement.dependencies.each {
    pins["$it.groupId:$it.artifactId".toString()] = it.version
    pins["$it.groupId:$it.artifactId-android".toString()] = it.version
}

def collect = { Map managed ->
    def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
    repoSession.dependencyGraphTransformer = null
    def request = new CollectRequest()
    roots.each { coordinates ->
        def (g, a, v) = coordinates.split(':')
        request.addDependency(new Dependency(new DefaultArtifact(g, a, 'jar', managed["$g:$a"] ?: v), 'compile'))
    }
    managed.each { ga, v ->
        def (g, a) = ga.split(':')
        ['jar', 'aar'].each { request.addManagedDependency(new Dependency(new DefaultArtifact(g, a, it, v), null)) }
    }
    request.repositories = repos
    def highest = [:]
    def seen = [] as Set
    def walk
    walk = { node ->
        node.children.each { child ->
            def artifact = child.artifact
            if (seen.add("$artifact.groupId:$artifact.artifactId:$artifact.version")) {
                def key = "$artifact.groupId:$artifact.artifactId".toString()
                def known = highest[key]
                if (known == null || new ComparableVersion(artifact.version) > new ComparableVersion(known)) {
                    highest[key] = artifact.version
                }
                walk(child)
            }
        }
    }
    walk(system.collectDependencies(repoSession, request).root)
    highest
}

def versions = collect([:])
versions.putAll(pins.findAll { versions.containsKey(it.key) })
versions = collect(versions)

def target = new File(project.build.directory)
def resDirs = []
def packages = []
versions.each { ga, v ->
    def (g, a) = ga.split(':')
    def file = ['aar', 'jar'].findResult { extension ->
        try {
            system.resolveArtifact(session.repositorySession,
                new ArtifactRequest(new DefaultArtifact(g, a, extension, v), repos, null)).artifact.file
        } catch (Exception ignored) {
            null
        }
    }
    if (file == null) {
        log.warn("androidx: no aar or jar for $ga:$v")
        return
    }
    def jars = [file]
    if (file.name.endsWith('.aar')) {
        def dir = new File(target, "aars/$g-$a-$v")
        if (!new File(dir, '.done').exists()) {
            dir.deleteDir()
            def zip = new ZipFile(file)
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(entry) }
            }
            zip.close()
            // aapt1 fixes: no API 31 lStar attribute, and <id name="x"/> written as an item
            new File(dir, 'res').with { it.exists() ? it : dir }.eachFileRecurse { xml ->
                if (xml.parentFile.name.startsWith('values') && xml.name.endsWith('.xml')) {
                    xml.text = xml.readLines().findAll { !it.contains('android:lStar') }.join('\n')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                }
            }
            new File(dir, '.done').text = ''
        }
        jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        def res = new File(dir, 'res')
        if (res.list()) resDirs << res
        def rTxt = new File(dir, 'R.txt')
        if (rTxt.exists() && rTxt.length() > 0) {
            packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        }
    }
    jars.findAll { it.exists() }.eachWithIndex { jar, index ->
        def dependency = new MavenDependency(groupId: g, artifactId: index == 0 ? a : "$a-lib$index", version: v,
            scope: 'system', systemPath: jar.absolutePath)
        dependency.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
        project.dependencies << dependency
    }
}
project.dependencyArtifacts = null
project.resolvedArtifacts = null

def generated = new File(target, 'generated-sources/aapt')
generated.mkdirs()
project.addCompileSourceRoot(generated.path)
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', project.properties['android.framework.res'], '-J', generated.path,
               '-F', new File(target, 'resources.ap_').path]
def appRes = new File(project.basedir, 'src/main/res')
if (appRes.list()) command += ['-S', appRes.path]
resDirs.each { command += ['-S', it.path] }
def assets = new File(project.basedir, 'src/main/assets')
if (assets.list()) command += ['-A', assets.path]
if (packages) command += ['--extra-packages', packages.unique().join(':')]
def process = command.execute()
def output = new StringBuilder()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n$output")
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_').absolutePath}
android_merged_manifest=${manifest.absolutePath}
android_custom_package=com.example.androidvideo
"""
