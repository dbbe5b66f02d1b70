/*
 * Lists the two content sources; Gson maps each to the name given in SerializedName.
 */
package ee.qualeno.ohtujutt.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class ContentSource : Serializable {
    @SerializedName("ohtujutt") OHTUJUTT,
    @SerializedName("skazki") SKAZKI
}
