/*
 * A NavHostFragment whose graph is chosen per instance. create stores the graph resource id in the
 * arguments, and onCreate inflates that graph and installs it on the controller.
 */
package ee.qualeno.ohtujutt.util

import android.os.Bundle
import androidx.annotation.NavigationRes
import androidx.navigation.fragment.NavHostFragment

class NavigationFragment : NavHostFragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    navController.setGraph(
      navController.navInflater.inflate(requireArguments().getInt(ARGUMENT_GRAPH_ID)), null
    )
  }

  companion object {

    private const val ARGUMENT_GRAPH_ID = "graphId"

    fun create(@NavigationRes graphId: Int): NavigationFragment {
      val result = NavigationFragment()
      val bundle = Bundle()
      bundle.putInt(ARGUMENT_GRAPH_ID, graphId)
      // Arguments are kept when the system recreates the fragment, so the graph id survives.
      result.arguments = bundle
      return result
    }
  }
}
