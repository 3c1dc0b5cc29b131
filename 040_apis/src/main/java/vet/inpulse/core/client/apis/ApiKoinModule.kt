/*
 * Builds a Koin module that creates one shared HttpClient and the singleton API clients, each
 * given its base URL from the function's arguments. Every client receives that same HttpClient
 * through get(), so all of them share one instance with default settings.
 */
package vet.inpulse.core.client.apis

import io.ktor.client.HttpClient
import io.ktor.http.Url
import org.koin.dsl.binds
import org.koin.dsl.module
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.datasync.EntitiesSynchronizerApi
import vet.inpulse.core.client.apis.datasync.impl.DataSyncApiKtor
import vet.inpulse.core.client.apis.impl.GeoLocationApiKtor
import vet.inpulse.core.client.apis.impl.PdfGeneratorApiKtor
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.impl.IncloudApiKtor

fun apiKoinModule(
    datasyncApiUrl: Url,
    pdfGeneratorApiUrl: Url,
    incloudUrl: Url,
) = module {
    single<HttpClient> { HttpClient() }
    // One DataSyncApiKtor instance is registered under DataSyncApi and also bound to
    // DataFileUploaderApi and EntitiesSynchronizerApi, so asking for any of the three types
    // returns the same object.
    single<DataSyncApi> {
        DataSyncApiKtor(get(), get(), datasyncApiUrl)
    } binds arrayOf(
        DataFileUploaderApi::class,
        EntitiesSynchronizerApi::class
    )
    single<PdfGeneratorApi> {
        PdfGeneratorApiKtor(get(), pdfGeneratorApiUrl)
    }
    single<GeoLocationApi> {
        GeoLocationApiKtor(get())
    }
    single<IncloudApi> {
        IncloudApiKtor(get(), get(), incloudUrl)
    }
}
