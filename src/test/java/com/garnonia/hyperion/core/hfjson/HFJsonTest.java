/*
 * Tests HFJson's static helpers. CachePlugin objects, lists of FetchManifestPlugin and
 * string-keyed maps of CachePlugin are sent to JSON and back, through both String and stream
 * forms. One test shows that unknown JSON fields are skipped, and another pins exactly what null
 * or empty input returns for each overload. plugin builds a fixture and assertSame compares the
 * fields that fixture sets.
 */
package com.garnonia.hyperion.core.hfjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HFJsonTest {

    /**
     * Every fixture has version "3", incremental true, and one encrypted "js/app.js" entry. Only
     * the id varies.
     */
    private static CachePlugin plugin(String id) {
        CachePlugin plugin = new CachePlugin();
        plugin.pluginId = id;
        plugin.version = "3";
        plugin.incremental = true;
        plugin.files = new HashMap<>();
        CachePlugin.FileInfo info = new CachePlugin.FileInfo();
        info.md5 = "0123456789abcdef";
        info.encrypted = true;
        plugin.files.put("js/app.js", info);
        return plugin;
    }

    /**
     * Compares field by field, not by identity, and only the "js/app.js" entry. The encrypted flag
     * is checked as true instead of being compared, since every fixture sets it.
     */
    private static void assertSame(CachePlugin expected, CachePlugin actual) {
        assertEquals(expected.pluginId, actual.pluginId);
        assertEquals(expected.version, actual.version);
        assertEquals(expected.incremental, actual.incremental);
        assertEquals(expected.files.get("js/app.js").md5, actual.files.get("js/app.js").md5);
        assertTrue(actual.files.get("js/app.js").encrypted);
    }

    private static InputStream stream(String json) {
        // Uses the platform default charset, which is enough here because every JSON text in these
        // tests is ASCII.
        return new ByteArrayInputStream(json.getBytes());
    }

    @Test
    public void objectsListsAndMapsGoToJsonAndBack() throws Exception {
        CachePlugin one = plugin("one");
        assertSame(one, HFJson.parse(HFJson.serialize(one), CachePlugin.class));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream form of serialize writes into the given OutputStream, and its text is then
        // parsed back through the InputStream form of parse.
        HFJson.serialize(one, out);
        assertSame(one, HFJson.parse(stream(out.toString()), CachePlugin.class));

        FetchManifestPlugin asked = new FetchManifestPlugin();
        asked.pluginId = "one";
        asked.pluginVersion = "2";
        // The same element twice must still give two list entries, each with its own
        // pluginVersion.
        String list = HFJson.serialize(Arrays.asList(asked, asked), FetchManifestPlugin.class);
        List<FetchManifestPlugin> back = HFJson.parseList(list, FetchManifestPlugin.class);
        assertEquals(2, back.size());
        assertEquals("2", back.get(1).pluginVersion);
        assertEquals(2, HFJson.parseList(stream(list), FetchManifestPlugin.class).size());

        Map<String, CachePlugin> map = new HashMap<>();
        map.put("a", one);
        map.put("b", plugin("two"));
        // Maps are written with the element class and read back keyed by the same strings, from
        // both a stream and a string.
        String json = HFJson.serialize(map, CachePlugin.class);
        Map<String, CachePlugin> mapBack = HFJson.parseMap(stream(json), CachePlugin.class);
        assertSame(one, mapBack.get("a"));
        assertEquals("two", HFJson.parseMap(json, CachePlugin.class).get("b").pluginId);
    }

    @Test
    public void unknownPropertiesAreIgnored() throws Exception {
        // newField holds a nested object with an array. The parser must skip the whole value and
        // still read "version", which comes after it.
        CachePlugin plugin = HFJson.parse("{\"pluginId\":\"p\",\"newField\":{\"x\":[1]},\"version\":\"2\"}",
                CachePlugin.class);
        assertEquals("p", plugin.pluginId);
        assertEquals("2", plugin.version);
    }

    @Test
    public void nullOrEmptyInputGivesWhatHFJsonSays() throws Exception {
        // Empty text and null input give null from parse, parseList and parseMap. A null object
        // serializes to null, but a null list serializes to an empty string, so the two serialize
        // overloads differ here.
        assertNull(HFJson.parse("", CachePlugin.class));
        assertNull(HFJson.parse((InputStream) null, CachePlugin.class));
        assertNull(HFJson.parseList((String) null, CachePlugin.class));
        assertNull(HFJson.parseMap("", CachePlugin.class));
        assertNull(HFJson.serialize((Object) null));
        assertEquals("", HFJson.serialize((List<CachePlugin>) null, CachePlugin.class));
    }
}
