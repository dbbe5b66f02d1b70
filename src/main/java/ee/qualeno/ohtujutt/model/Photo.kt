package ee.qualeno.ohtujutt.model

import java.io.Serializable

/**
 * urls maps a photo type ("2", "17", ...) to the image URL of that type.
 */
data class Photo(val urls: Map<String, String>? = null) : Serializable {
    fun getPhoto(types: List<String>): String? = types.firstNotNullOfOrNull { urls?.get(it) }
}
