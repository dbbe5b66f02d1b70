/*
 * Nullable response shape of a content page: main item, siblings, categories.
 */
package ee.qualeno.ohtujutt.model

class PageIdentifierSet(val data: Data?) {
    class Data(val mainContent: Content?, val categoryContents: List<Content>?, val category: List<Category>?)
}
