/*
 * Converts AdType to and from a bare string for kotlinx.serialization, writing its stringValue and
 * reading it back through AdType.withValue.
 */
package adsmanager.core.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AdTypeSerializer : KSerializer<AdType> {
    /**
     * Declared as a primitive string kind, so formats emit a plain string value rather than a
     * nested object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AdType", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: AdType) {
        encoder.encodeString(value.stringValue)
    }
    override fun deserialize(decoder: Decoder): AdType {
        return AdType.withValue(decoder.decodeString())
    }
}
