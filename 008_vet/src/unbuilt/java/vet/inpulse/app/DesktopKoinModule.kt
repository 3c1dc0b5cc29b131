/*
 * Builds the desktop Koin module that registers the app's platform services as singletons: ECG
 * segmentation models loaded from bundled ONNX files, a device locator whose native Bluetooth
 * scanner depends on the host OS, a sound beeper, an OIDC login client, PDF, clipboard and sync
 * helpers, and one shared OkHttp HttpClient. The settings argument supplies the auth issuer, while
 * the report builder looks up InpulseSettings from the container. Resolving the device locator or
 * the beeper also starts background work.
 */
package vet.inpulse.app

import com.jsyn.JSyn
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import org.koin.dsl.bind
import org.koin.dsl.module
import vet.inpulse.analytics.WorkManagerInstanceFactory
import vet.inpulse.analytics.work.DefaultWorkManagerFactory
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModelData
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType
import vet.inpulse.app.beeper.BeeperEngine
import vet.inpulse.app.beeper.JSynthBeeperEngine
import vet.inpulse.app.ml.EcgSegmentationModelDesktop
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
import vet.inpulse.core.client.apis.impl.EcgReportBuilderApiKtor
import vet.inpulse.core.client.apis.impl.OidcApiKtor
import vet.inpulse.core.client.apis.impl.TokenReceiverCustomizer
import vet.inpulse.core.pdfBuilder.imageRenderer.JvmPdfToImageConverter
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.merger.JvmPdfMerger
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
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

fun desktopKoinModule(settings: InpulseSettings) = module {

    // Both species models are read fully into memory when this singleton is first resolved; the
    // non-null assertion throws if either resource is absent, so resolution fails. Both use the
    // same input and output tensor names.
    single<EcgSegmentationModel> {
        val dogModelInputStream =
            this::class.java.getResourceAsStream("/onnx/ecg_segmentation_dogs.onnx")!!

        val modelDog = EcgSegmentationModelData(
            dogModelInputStream.readAllBytes(),
            "input.1",
            "61"
        )

        val catModelInputStream =
            this::class.java.getResourceAsStream("/onnx/ecg_segmentation_cats.onnx")!!
        val modelCat = EcgSegmentationModelData(
            catModelInputStream.readAllBytes(),
            "input.1",
            "61"
        )
        // Keys each SegmentationTrainedModelType to its loaded model data, so the desktop model
        // holds both species at once.
        EcgSegmentationModelDesktop(
            ortEnvironment,
            mapOf(
                SegmentationTrainedModelType.DOG to modelDog,
                SegmentationTrainedModelType.CAT to modelCat
            )
        )
    }

    single<DeviceLocatorService> {
        // Shadows the module's settings parameter; this AppPreferences instance is what
        // startDeviceLocator receives.
        val settings = get<AppPreferences>()

        // Linux gets a BlueZ scanner limited to LE discovery with a 10-second scan. macOS gets
        // null, so the service runs without a native scanner. Windows and other desktop platforms
        // get the generic scanner. Any non-desktop platform throws IllegalStateException when this
        // singleton is resolved.
        val btNativeScanner: BluetoothScanner? = when(NativePlatform.current) {
            KotlinPlatform.Desktop.Linux -> {
                LinuxBluezScanner().apply {
                    scanDuration = 10.seconds
                    discoveryFilter = BluezDiscoveryFilter.LE
                }
            }
            KotlinPlatform.Desktop.Mac -> {
                // no native Bluetooth scanner on macOS
                null
            }
            KotlinPlatform.Desktop.Win, is KotlinPlatform.Desktop.Other -> {
                DesktopBluetoothNativeScanner()
            }

            else -> {
                error("Unsupported platform")
            }
        }

        // Kept in a local because the same serial scanner instance goes both to the service and to
        // the cable dongle locator.
        val usbSerialScanner = DesktopUsbSerialScanner()
        val bluetoothDongleScanner = DesktopBluetoothDongleScanner()

        val service = DesktopDeviceLocatorService(
            mdnsScanner = MdnsScanner(),
            usbHidScanner = DesktopHidScanner(),
            usbSerialScanner = usbSerialScanner,
            bluetoothDongleScanner = bluetoothDongleScanner,
            bluetoothNativeScanner = btNativeScanner,
            dongleLocatorCable = DongleLocatorImpl(usbSerialScanner),
            btMacPatternProvider = get<EspressifBtMacPatternProvider>(),
        )

        // Runs in GlobalScope, so locating outlives the resolving caller, and the service is
        // returned before startup finishes.
        GlobalScope.launch { startDeviceLocator(settings, service) }

        service
    }
    single<BeeperEngine> {
        // The synthesizer is passed as a factory, not an instance. The engine starts on its own
        // scope, where a SupervisorJob keeps one failed child from cancelling the rest.
        JSynthBeeperEngine {
            JSyn.createSynthesizer()
        }.also { it.startEngine(CoroutineScope(SupervisorJob() + Dispatchers.Default)) }
    }


    single<OidcApi> {
        // Overrides nothing, so every TokenReceiverCustomizer default applies.
        val customizer = object : TokenReceiverCustomizer {}
        OidcApiKtor(
            httpClient = get(),
            issuerUrl = settings.backendConfig.authIssuer,
            clientId = "inpulse",
            openBrowser = { get<ResourceOpener>().openUrl(it) },
            tokenReceiverCustomizer = customizer
        )
    }

    single<SyncStarter> { DesktopSyncStarter() }
    single<ResourceOpener> { DesktopResourceOpener() }
    single<PdfMerger> { JvmPdfMerger() }
    single<PdfToImageConverter> { JvmPdfToImageConverter() }
    single<EcgReportPdfBuilder> {
        // Takes InpulseSettings from the container rather than the module argument, so resolution
        // fails unless that type is registered.
        val settings = get<InpulseSettings>()
        return@single EcgReportBuilderApiKtor(
            httpClient = get(),
            serviceUrl = Url(settings.backendConfig.ecgReportBuilderUrl),
        )
    }

    // The same object answers requests for either DefaultWorkManagerFactory or
    // WorkManagerInstanceFactory.
    single<DefaultWorkManagerFactory> { DefaultWorkManagerFactory } bind WorkManagerInstanceFactory::class

    single<ClipboardManager> { DesktopClipboardManager }
    // This one client is shared by the OIDC API and the report builder through get().
    single<HttpClient> { HttpClient(OkHttp) }
}
