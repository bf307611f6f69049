package app.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

public class PathUtils {
  /**
   * Joins path elements by a "/"
   *
   * @param path The value to parse. This value will have all extra slashes removed. If the value
   *             was null or empty, this will return an emptystring
   * @return A normalized path.
   */
  public static String normalizePath(String path) {
    if (TextUtils.isEmpty(path)) {
      return "";
    }

    /* this sanity check allows us to avoid frequent allocations of a stringbuilder */
    if (!path.startsWith("/") && !path.endsWith("/") && !path.contains("//")) {
      return path;
    }

    StringBuilder normalizedPath = new StringBuilder();
    // Limit -1 keeps trailing empty strings, and empties are skipped below. So "/a//b/" becomes
    // "a/b" and "/" becomes "".
    String[] paths = path.split("/", -1);
    for (String pathSegment : paths) {
      if (!TextUtils.isEmpty(pathSegment)) {
        if (normalizedPath.length() > 0) {
          normalizedPath.append("/");
          normalizedPath.append(pathSegment);
        } else {
          normalizedPath.append(pathSegment);
        }
      }
    }

    return normalizedPath.toString();
  }

  /**
   * Encodes a string and ensures that forward slashes are maintained as path separators.
   *
   * @param pathSegment The string to encode.
   * @return The input string, encoded and with forward slashes kept intact.
   */
  public static String encodePathSegment(String pathSegment) {
    if (TextUtils.isEmpty(pathSegment)) {
      return "";
    }
    // Uri.encode also escapes "/" as %2F, so it is turned back: "a b/c" gives "a%20b/c".
    return unescapeSlashes(Uri.encode(pathSegment));
  }

  /**
   * Changes all escaped slashes in a string to actual slashes.
   *
   * @param input The string to unescape.
   * @return A string with escaped slashes replaced with actual slashes.
   */
  public static String unescapeSlashes(String input) {
    Preconditions.checkNotNull(input);
    // Coming from encodePathSegment, a literal "%2F" in the text was already encoded to "%252F",
    // so only real slashes are restored.
    return input.replace("%2F", "/");
  }
}
