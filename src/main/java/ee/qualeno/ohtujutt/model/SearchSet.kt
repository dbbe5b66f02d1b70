/*
 * Nullable search response shape; the results sit under audio.contents.
 */
package ee.qualeno.ohtujutt.model

class SearchSet(val audio: Audio?) {
    class Audio(val contents: List<Content>?)
}
