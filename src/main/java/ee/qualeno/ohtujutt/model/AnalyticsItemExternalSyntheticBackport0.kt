/*
 * Declares an empty internal class with no members or behavior.
 */
package ee.qualeno.ohtujutt.model

internal class AnalyticsItemExternalSyntheticBackport0 {
}
