/*
 * Serializable category label; the empty default allows no-argument construction.
 */
package ee.qualeno.ohtujutt.model

import java.io.Serializable

data class Category(val name: String = "") : Serializable
