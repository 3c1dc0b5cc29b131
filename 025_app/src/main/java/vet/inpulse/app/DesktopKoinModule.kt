/*
 * Builds the desktop Koin module that wires platform-specific implementations behind shared
 * interfaces: PDF report builders, the ECG segmentation models, device discovery, the beeper,
 * sign-in, and small desktop utilities. Each `single` is created once, on first request, and
 * reused afterwards. Most bindings pull their dependencies from the container with `get()`, so
 * they depend on other modules supplying things like `AppPreferences` and the cache repository.
 * `settings` is read while the bindings are built, for the data folder and the backend URLs.
 */
package vet.inpulse.app

import com.jsyn.JSyn
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.http.Url
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.koin.dsl.bind
import org.koin.dsl.module
import vet.inpulse.analytics.WorkManagerInstanceFactory
import vet.inpulse.analytics.work.DefaultWorkManagerFactory
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModelData
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.beeper.BeeperEngine
import vet.inpulse.app.beeper.JSynthBeeperEngine
import vet.inpulse.app.channel.ChannelSwitcher
import vet.inpulse.app.channel.DesktopChannelSwitcher
import vet.inpulse.app.ml.EcgSegmentationModelDesktop
import vet.inpulse.app.pdf.SwitchableAnestheticReportPdfBuilder
import vet.inpulse.app.pdf.SwitchableEcgReportPdfBuilder
import vet.inpulse.app.pdf.SwitchableNibpReportPdfBuilder
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.services.impl.DesktopDeviceLocatorService
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.app.shared.utils.DesktopResourceOpener
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.sync.DesktopSyncStarter
import vet.inpulse.app.util.ClipboardManager
import vet.inpulse.app.utils.DesktopClipboardManager
import vet.inpulse.core.client.apis.OidcApi
import vet.inpulse.core.client.apis.impl.AnestheticReportBuilderApiKtor
import vet.inpulse.core.client.apis.impl.EcgReportBuilderApiKtor
import vet.inpulse.core.client.apis.impl.NibpReportBuilderApiKtor
import vet.inpulse.core.client.apis.impl.OidcApiKtor
import vet.inpulse.core.client.apis.impl.TokenReceiverCustomizer
import vet.inpulse.core.pdfBuilder.imageRenderer.JvmPdfToImageConverter
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.merger.JvmPdfMerger
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.builders.anesthetic.AnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.builders.nibp.NibpReportPdfBuilder
import vet.inpulse.core.pdfBuilder.typst.EmbeddedTypstPdfCompiler
import vet.inpulse.core.pdfBuilder.typst.TypstPdfCompiler
import vet.inpulse.core.pdfBuilder.typst.builders.anesthetic.TypstAnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.typst.builders.ecg.TypstEcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.typst.builders.nibp.TypstNibpReportPdfBuilder
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.network.MdnsScanner
import vet.inpulse.miroza.desktop.io.ble.BluezDiscoveryFilter
import vet.inpulse.miroza.desktop.io.ble.LinuxBluezScanner
import vet.inpulse.miroza.desktop.io.bluetoothDongle.DesktopBluetoothDongleScanner
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocatorImpl
import vet.inpulse.miroza.desktop.io.bluetoothNative.DesktopBluetoothNativeScanner
import vet.inpulse.miroza.desktop.io.usbhid.DesktopHidScanner
import vet.inpulse.miroza.desktop.io.usbserial.DesktopUsbSerialScanner
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

internal fun desktopKoinModule(settings: InpulseSettings) = module {
    // Worked out once when the module is built. It serves as the output root for all three report
    // builders, and its `fonts` subfolder is handed to the compiler.
    val reportsFolder = settings.appData.resolve("reports")

    // Registered as a single instance, so the ECG, NIBP and anesthetic builders below all share
    // this one compiler.
    single<TypstPdfCompiler> {
        EmbeddedTypstPdfCompiler(fontsFolder = reportsFolder.resolve("fonts"))
    }

    single<EcgReportPdfBuilder> {
        val compiler = get<TypstPdfCompiler>()
        // Receives both a local Typst builder and a server-side API, together with the engine
        // preference read from `AppPreferences`. The URL is parsed with `Url(...)` each time a
        // builder is created.
        SwitchableEcgReportPdfBuilder(
            local = TypstEcgReportPdfBuilder(
                outputRootFolder = reportsFolder,
                compiler = compiler,
                cacheRepository = get(),
            ),
            server = EcgReportBuilderApiKtor(
                httpClient = get(), reportBuilderUrl = Url(settings.backendConfig.reportBuilderUrl)
            ),
            engine = get<AppPreferences>().pdfGenerationEngine,
        )
    }
    // Same wiring as the ECG builder, using the NIBP-specific local builder and server API.
    single<NibpReportPdfBuilder> {
        val compiler = get<TypstPdfCompiler>()
        SwitchableNibpReportPdfBuilder(
            local = TypstNibpReportPdfBuilder(
                outputRootFolder = reportsFolder,
                compiler = compiler,
                cacheRepository = get(),
            ),
            server = NibpReportBuilderApiKtor(
                httpClient = get(), reportBuilderUrl = Url(settings.backendConfig.reportBuilderUrl)
            ),
            engine = get<AppPreferences>().pdfGenerationEngine,
        )
    }

    // Same wiring again, using the anesthetic-specific builder and API.
    single<AnestheticReportPdfBuilder> {
        val compiler = get<TypstPdfCompiler>()
        SwitchableAnestheticReportPdfBuilder(
            local = TypstAnestheticReportPdfBuilder(
                outputRootFolder = reportsFolder,
                compiler = compiler,
                cacheRepository = get(),
            ),
            server = AnestheticReportBuilderApiKtor(
                httpClient = get(), reportBuilderUrl = Url(settings.backendConfig.reportBuilderUrl)
            ),
            engine = get<AppPreferences>().pdfGenerationEngine,
        )
    }

    single<EcgSegmentationModel> {
        // Model bytes are read from the classpath when this single is first resolved. If the
        // resource is missing, `!!` throws, so resolution fails at that point and not at startup.
        val modelDog = javaClass.getResourceAsStream("/onnx/ecg_segmentation_dogs.onnx")!!.let { stream ->
            EcgSegmentationModelData(
                onnxModel = stream.readAllBytes(),
                inputName = "input.1",
                outputName = "61",
            )
        }

        // The cat model uses the same input and output tensor names as the dog model.
        val modelCat = javaClass.getResourceAsStream("/onnx/ecg_segmentation_cats.onnx")!!.let { stream ->
            EcgSegmentationModelData(
                onnxModel = stream.readAllBytes(),
                inputName = "input.1",
                outputName = "61",
            )
        }

        // Each trained model type maps to its own loaded model data.
        return@single EcgSegmentationModelDesktop(
            ortEnvironment = ortEnvironment,
            models = mapOf(
                SegmentationTrainedModelType.DOG to modelDog,
                SegmentationTrainedModelType.CAT to modelCat,
            )
        )
    }

    single<DeviceLocatorService> {
        val prefs = get<AppPreferences>()
        // The `when` branches produce different scanner types, so the result is cast to a common
        // nullable `BluetoothScanner`. On Mac the value is null, meaning no native Bluetooth
        // scanner is passed to the locator there.
        @Suppress("UNCHECKED_CAST")
        val btNativeScanner = when (NativePlatform.current) {
            KotlinPlatform.Desktop.Mac -> null
            KotlinPlatform.Desktop.Win -> DesktopBluetoothNativeScanner()
            is KotlinPlatform.Desktop.Other -> DesktopBluetoothNativeScanner()
            // On Linux the BlueZ scanner is set to scan for 10 seconds with the LE discovery
            // filter before it is handed over.
            KotlinPlatform.Desktop.Linux -> {
                LinuxBluezScanner().also { scanner ->
                    scanner.scanDuration = 10.seconds
                    scanner.discoveryFilter = BluezDiscoveryFilter.LE
                }
            }

            else -> error("Unsupported platform")
        } as BluetoothScanner<Any, Any>?
        // The same serial scanner is shared with the dongle locator
        val usbSerialScanner = DesktopUsbSerialScanner()
        // HID enumeration is confined to one dedicated thread named `DesktopHidScanner`, wrapped
        // as a coroutine dispatcher for the HID scanner.
        val usbHidDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "DesktopHidScanner")
        }.asCoroutineDispatcher()
        // The single `usbSerialScanner` instance goes both to the locator and to
        // `DongleLocatorImpl`.
        DesktopDeviceLocatorService(
            mdnsScanner = MdnsScanner(),
            usbHidScanner = DesktopHidScanner(
                hidEnumerateDispatcher = usbHidDispatcher
            ),
            usbSerialScanner = usbSerialScanner,
            btDongleScanner = DesktopBluetoothDongleScanner(),
            btNativeScanner = btNativeScanner,
            dongleLocator = DongleLocatorImpl(
                scanner = usbSerialScanner
            ),
            btMacPatternProvider = get(),
        ).also {
            // Launched in `GlobalScope` right after construction, so this collection is not tied
            // to any Koin or UI lifecycle. It runs until it returns or the process ends. It
            // receives the preferences and the freshly built locator.
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch {
                collectExperimentalMode(
                    settings = prefs,
                    locator = it
                )
            }
        }
    }

    // The engine is started as soon as it is created. Synthesizer creation is passed in as a
    // lambda, so the engine decides when to call `JSyn.createSynthesizer()`.
    single<BeeperEngine> {
        JSynthBeeperEngine(
            createSynthOp = { JSyn.createSynthesizer() }
        ).also {
            // The scope uses a `SupervisorJob`, so a failing child coroutine does not cancel its
            // siblings. Work runs on `Dispatchers.Default`.
            it.startEngine(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            )
        }
    }

    // The customizer redirects the browser to the localized sign-in and sign-out pages.
    single<OidcApi> {
        val customizer = DesktopTokenReceiverCustomizer()
        // The client ID is fixed to "inpulse". The `openBrowser` lambda resolves `ResourceOpener`
        // from the container each time it is invoked, not at construction.
        OidcApiKtor(
            client = get(),
            issuer = settings.backendConfig.authIssuer,
            clientId = "inpulse",
            openBrowser = { url ->
                get<ResourceOpener>().openUrl(url)
            },
            tokenReceiverCustomizer = customizer,

        )
    }
    // The bindings from here down are plain constructions with no dependencies from the container.
    single<SyncStarter> { DesktopSyncStarter() }
    single<ResourceOpener> { DesktopResourceOpener() }
    single<PdfMerger> { JvmPdfMerger() }
    single<PdfToImageConverter> { JvmPdfToImageConverter() }

    // `DefaultWorkManagerFactory` is used as an object, not constructed. `bind` also exposes it
    // under `WorkManagerInstanceFactory`.
    single { DefaultWorkManagerFactory } bind WorkManagerInstanceFactory::class
    // `DesktopClipboardManager` is likewise referenced as an object.
    single<ClipboardManager> { DesktopClipboardManager }

    // One client backed by the OkHttp engine is shared by every request for `HttpClient` in the
    // container.
    single<HttpClient> { HttpClient(OkHttp) }

    // A new `DesktopChannelSwitcher` is created on first request and then reused.
    single<ChannelSwitcher> {
        DesktopChannelSwitcher()
    }
}
