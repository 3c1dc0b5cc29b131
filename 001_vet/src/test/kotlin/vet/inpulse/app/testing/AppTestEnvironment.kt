package vet.inpulse.app.testing

import ai.onnxruntime.OrtEnvironment
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import okio.Path.Companion.toPath
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.applicationModules
import vet.inpulse.app.createAppSettings
import vet.inpulse.app.desktopKoinModule
import vet.inpulse.app.ortEnvironment
import vet.inpulse.app.resolveEffectiveAppDataPath
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.util.loadLocalConfigOrNull
import vet.inpulse.shared.models.Locale
import vet.inpulse.stubs.backend.BackendStubConfig
import vet.inpulse.stubs.backend.RunningBackendStub
import vet.inpulse.stubs.backend.startBackendStub

/**
 * The program as runDesktopApp starts it, headless: a backend stand-in on 127.0.0.1 (a free port),
 * a temporary user.home whose ~/.inpulse-app.json points the program at it, read with the
 * program's own LocalConfig loader and turned into InpulseSettings by the program's own code, and
 * Koin started with the program's own module list (applicationModules + desktopKoinModule).
 * The browser the sign-in opens is [browser], which fills in the stand-in's login form; [extraModule]
 * comes last and may replace more definitions. Close it to stop Koin and the stand-in.
 */
class AppTestEnvironment(
    backendConfig: BackendStubConfig = BackendStubConfig(port = 0),
    extraModule: Module = module { },
) : AutoCloseable {
    // Started first because its address goes into the config file written below.
    val backend: RunningBackendStub = startBackendStub(backendConfig)
    val home: Path = Files.createTempDirectory("inpulse-home")
    val browser = StandInBrowser()
    // Saved so that close can put the property back.
    private val previousHome: String? = System.getProperty("user.home")
    val settings: InpulseSettings
    val koin: Koin

    init {
        // Set before anything reads user.home, such as the config loader and the app data path.
        System.setProperty("user.home", home.toString())
        val configPath = home.resolve(".inpulse-app.json")
        configPath.writeText(backend.localConfigJson())
        val localConfig = loadLocalConfigOrNull(configPath.toString().toPath())
        settings = createAppSettings(localConfig, resolveEffectiveAppDataPath(localConfig))
        ortEnvironment = OrtEnvironment.getEnvironment()
        // A fixed global locale, so the results do not depend on the machine running the tests.
        Locale.default = Locale("pt", "BR")
        // startKoin is global: a second environment opened before this one is closed fails here.
        koin = startKoin {
            // Later modules override earlier definitions: ResourceOpener becomes the browser, and
            // extraModule can replace anything.
            modules(
                applicationModules(settings) + desktopKoinModule(settings) +
                    module { single<ResourceOpener> { browser } } + extraModule
            )
        }.koin
    }

    // Koin stops first, so no program code keeps using the browser or the backend after they
    // close. If user.home was unset, it keeps pointing at the deleted temp directory.
    override fun close() {
        stopKoin()
        browser.close()
        backend.stop()
        previousHome?.let { System.setProperty("user.home", it) }
        home.toFile().deleteRecursively()
    }
}
