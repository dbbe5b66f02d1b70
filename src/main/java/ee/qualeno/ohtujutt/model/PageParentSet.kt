/*
 * Nullable response shape holding one page of a parent's child items.
 */
package ee.qualeno.ohtujutt.model

class PageParentSet(val data: Data?) {
    class Data(val items: List<Content>?)
}
