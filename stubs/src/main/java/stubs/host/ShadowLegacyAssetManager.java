package stubs.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host stand-in: Robolectric's asset manager, listing the assets' root as Android does, one
 * entry for each file or folder there, where Robolectric lists every file's whole path
 * (SWLocalizationManager looks for its language folders so).
 */
@Implements(AssetManager.class)
public class ShadowLegacyAssetManager extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] list = ShadowArscAssetManager10.nativeList(ptr, path);
		if (list == null || path.length() > 0) {
			return list;
		}
		Set<String> entries = new LinkedHashSet<String>();
		for (String entry : list) {
			entries.add(entry.split("/")[0]);
		}
		return entries.toArray(new String[0]);
	}
}
