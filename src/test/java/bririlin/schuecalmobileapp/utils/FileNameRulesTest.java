/*
 * Checks how SysUtils maps the server's encoding names to Java charset names, and how it takes the
 * suffix from a file name.
 */
package bririlin.schuecalmobileapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import bririlin.schuecalmobileapp.AppTestBase;

/** The file name and text encoding rules that opening and uploading documents rest on. */
public class FileNameRulesTest extends AppTestBase {

    @Test
    public void encodingNamesOfTheServerBecomeJavaCharsets() {
        assertEquals("US-ASCII", SysUtils.encodingWithName("ASCII"));
        assertEquals("Cp1252", SysUtils.encodingWithName("ANSI"));
        assertEquals("UTF-8", SysUtils.encodingWithName("UTF8"));
        assertEquals("UTF-8", SysUtils.encodingWithName("UTF-8"));
        // The server writes a space before the byte order, and the Java name drops it.
        assertEquals("UTF-16LE", SysUtils.encodingWithName("UTF-16 LE"));
        assertEquals("UTF-16BE", SysUtils.encodingWithName("UTF-16 BE"));
        // Unknown names give null, and matching is case-sensitive, so lower-case 'utf-8' is not
        // recognised.
        assertNull(SysUtils.encodingWithName("binary"));
        assertNull(SysUtils.encodingWithName("utf-8"));
    }

    @Test
    public void suffixIsTheTextFromTheLastDot() {
        // Only the last dot counts, and the dot is part of the result.
        assertEquals(".gz", SysUtils.getSuffixFromFileName("plan.tar.gz"));
        // A name without a dot gives null, not an empty string.
        assertNull(SysUtils.getSuffixFromFileName("Skizze"));
    }
}
