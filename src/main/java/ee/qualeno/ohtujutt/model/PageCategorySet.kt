/*
 * Nullable response shape of a category page: front-page sections plus items.
 */
package ee.qualeno.ohtujutt.model

class PageCategorySet(val data: Data?) {
    class Data(val category: Category?)
    class Category(val frontPage: List<PageSection>?, val items: List<Content>?)
}
