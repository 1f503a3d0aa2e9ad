/*
 * Checks XMLClassGenerator's export output. A shared helper builds one class: a superclass, flags,
 * properties, parameters, indices, storages and two methods. The first test parses the saved XML
 * and compares a list of XPath results. The second checks that the string, reader and file outputs
 * all give the same text.
 */
package com.selberix.util;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import java.io.*;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;

import static org.junit.jupiter.api.Assertions.*;

class XMLClassGeneratorTest {

    /**
     * Returns the class handle after every feature has been added. Each test calls this again
     * whenever it needs an independent build.
     */
    private static Object build(XMLClassGenerator g) throws Exception {
        Object c = g.createEmptyClass("Demo.Person");
        g.addSuper(c, "%Persistent");
        g.addDdlAllowed(c);
        g.useProcedureBlock(c, true);
        g.createProperty(c, "Name", "%String");
        // The type string "list %String" is expected to split into Collection list and Type
        // %String. "array %Integer" likewise gives Collection array.
        g.createProperty(c, "Tags", "list %String");
        g.createProperty(c, "Ages", "array %Integer");
        // The non-ASCII name is not checked by path, but the output must still parse as XML with
        // it.
        g.createProperty(c, "Größe", "%Integer");
        // The defaults are a String, an Integer and a Boolean. The test below shows a Long is
        // rejected.
        g.createClassParameter(c, "P1", "abc", "STRING");
        g.createClassParameter(c, "P2", 7, "INTEGER");
        g.createClassParameter(c, "P3", false, "BOOLEAN");
        g.createIndex(c, "NameIdx", "Name");
        g.createIndex(c, "IdKey", "Name", "key");
        // The full storage form and the short form are both used. The expected text shows
        // DefaultData as the first argument with "DefaultData" appended, and Data/Value[2] holding
        // the second array element.
        g.createStorage(c, "^PD", new String[] {"Name", "Tags"}, "^DL", "^DI", "^DX", "^DS", "Full");
        g.createStorage(c, "^PE", new String[] {"Name"}, "Short");
        g.setSqlTableName(c, "PERSON");
        g.setClassType(c, "persistent");
        g.defineSystem(c, 4);
        // M1 is final and not static, and M2 is the reverse. The expected text checks Final and
        // ClassMethod as 1 or 0 for both. Each body contains '<', which must be escaped in the XML
        // and read back unchanged.
        for (int i = 1; i <= 2; i++) {
            Object m = g.createMethod(c, "M" + i);
            g.defineArguments(m, new String[] {"%String", "%Integer"}, new String[] {"a", "b"});
            g.defineReturnType(m, "%Integer");
            g.defineIsFinal(m, i == 1);
            g.defineIsStatic(m, i == 2);
            g.defineBody(m, "Quit a<b+" + i);
            g.saveMethod(m);
        }
        return c;
    }

    @Test
    void saveAsStringGivesWellFormedClass() throws Exception {
        XMLClassGenerator g = new XMLClassGenerator();
        Object c = build(g);
        // The call runs on a fully built class. Only the exception and its message are checked,
        // not what the class holds afterwards.
        Exception e = assertThrows(Exception.class, () -> g.createClassParameter(c, "P", 7L, "INTEGER"));
        assertEquals("Unsupported parameter type", e.getMessage());
        XPath xp = XPathFactory.newInstance().newXPath();
        Object cls = xp.evaluate("/Export/Class", DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(g.saveAsString(c)))), XPathConstants.NODE);
        // Each entry is an XPath relative to the Class node, then '=', then the expected string
        // value, with entries separated by ';'. No value may contain '=' or ';', or the split
        // below would cut it.
        String expected = "@name=Demo.Person;Super=%Persistent;DdlAllowed=1;ProcedureBlock=1;"
            + "Property[1]/Type=%String;Property[2]/Collection=list;Property[2]/Type=%String;"
            + "Property[3]/Collection=array;Property[3]/Parameter/@value=list;Property[3]/Type=%Integer;"
            + "Parameter[1]/Type=STRING;Parameter[1]/Default=abc;Parameter[2]/Type=INTEGER;"
            + "Parameter[2]/Default=7;Parameter[3]/Type=BOOLEAN;Parameter[3]/Default=false;"
            + "Index[1]/Properties=Name;Index[2]/Type=key;"
            + "Storage[1]/DataLocation=^DL;Storage[1]/DefaultData=^PDDefaultData;"
            + "Storage[1]/Data/Value[2]/Value=Tags;Storage[2]/Data/@name=Short;SqlTableName=PERSON;"
            + "ClassType=persistent;System=4;"
            + "Method[1]/FormalSpec=a:%String,b:%Integer;Method[1]/ReturnType=%Integer;"
            + "Method[1]/Final=1;Method[1]/ClassMethod=0;Method[1]/Implementation=Quit a<b+1;"
            + "Method[2]/Final=0;Method[2]/ClassMethod=1;Method[2]/Implementation=Quit a<b+2";
        for (String pair : expected.split(";")) {
            String[] p = pair.split("=");
            // The path is passed as the assertion message so a failure names the element that
            // differs.
            assertEquals(p[1], xp.evaluate(p[0], cls), p[0]);
        }
    }

    @Test
    void saveClassAndSaveAsFileGiveTheSameText() throws Exception {
        XMLClassGenerator g = new XMLClassGenerator();
        // Each output comes from a separate build, so equal text also shows the output is the same
        // for equal input.
        String text = g.saveAsString(build(g));
        StringWriter read = new StringWriter();
        // saveClass yields a reader, which is drained into a string here.
        g.saveClass(build(g)).transferTo(read);
        assertEquals(text, read.toString());
        File file = g.saveAsFile(build(g), "person");
        String saved = Files.readString(file.toPath());
        // The file is deleted before the comparison, so a mismatch leaves no file behind.
        assertTrue(file.delete());
        assertEquals(text, saved);
    }
}
