/*
 * Builds an autoconfigured OpenTelemetry SDK from extra supplied properties, with the given
 * service name set on its resource.
 */
@file:JvmName("OpenTelemetryKt")

package vet.inpulse.notifier

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk
import io.opentelemetry.semconv.ServiceAttributes

fun getOpenTelemetry(serviceName: String, exportEnabled: Boolean = true): OpenTelemetry {
    val builder = AutoConfiguredOpenTelemetrySdk.builder()
        .addPropertiesSupplier {
            buildMap {
                // Supplied properties ask for no metrics exporter, and for no trace or log
                // exporter when exportEnabled is false.
                put("otel.metrics.exporter", "none")
                if (!exportEnabled) {
                    put("otel.traces.exporter", "none")
                    put("otel.logs.exporter", "none")
                }
            }
        }
    return builder.addResourceCustomizer { oldResource, _ ->
        val next = oldResource.toBuilder()
        next.putAll(oldResource.attributes)
        // Put after the old attributes, so it replaces any autoconfigured service name.
        next.put(ServiceAttributes.SERVICE_NAME, serviceName)
        next.build()
    }.build().openTelemetrySdk
}
