// Stand-in for the view accessors of the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which
// cannot run in this build: the accessors in main/ call this to find a view by its id name at run time,
// since this module cannot see the app's R class.
package kotlinx.android.synthetic;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class ViewLookup {
  private ViewLookup() {
  }

  /** The view with id name in the fragment's view, or null (no view yet, or no such id), as the plugin's. */
  public static <T extends View> T find(Fragment fragment, String name) {
    View root = fragment.getView();
    if (root == null) {
      return null;
    }
    return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
  }
}
