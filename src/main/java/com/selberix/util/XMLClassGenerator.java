/*
 * Builds the XML export text for a class definition by writing tags into one StringWriter in the
 * order its methods are called. createEmptyClass must come first: it resets the writer, writes the
 * XML declaration, opens Export and Class, and returns the writer as a handle that every other
 * method takes and most hand back. Those methods still write through the field and ignore the
 * handle, so output order is call order. createMethod leaves a Method element open until
 * saveMethod closes it, so method-level calls made in between land inside it. A save call closes
 * Class and Export and returns the text as a Reader, a String or a temp file.
 */
package com.selberix.util;

import java.io.File;
import java.io.FileWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class XMLClassGenerator {

  /**
   * Holds the whole document for the class being built; it is replaced on each createEmptyClass
   * call.
   */
  private StringWriter stringWriter;
  /**
   * False while the last start tag still lacks its ">", so attributes can still be appended; the
   * next content or child element writes the ">" first.
   */
  private boolean startTagClosed = true;

  public void saveMethod( Object methodObject )
  throws Exception
  {
    // Closes the element opened by createMethod; without a prior createMethod the output gets an
    // unmatched end tag.
    endElement( "Method" );
  }


  public Object createEmptyClass( String className )
  throws Exception
  {
    // A fresh writer drops any text from a previous class.
    stringWriter = new StringWriter();
    // The reset keeps a start tag left open by an earlier unfinished class from causing a stray
    // ">" at the top of the new document.
    startTagClosed = true;
    startDocument();
    // Export stays open so the two attributes can be added; opening Class then writes its ">".
    startElement( "Export" );
    addAttribute( "generator", "Cache" );
    addAttribute( "version", "23" );
    startElement( "Class" );
    addAttribute( "name", className );
    // all further output goes into stringWriter, which also serves as the class handle
    return stringWriter;
  }


  public void addSuper( Object classObject, String superClass ) throws Exception
  {
    startElement( "Super" );
    writeElement( superClass );
    endElement( "Super" );
  }

  public void addDdlAllowed( Object classObject ) throws Exception
  {
    startElement( "DdlAllowed" );
    writeElement( "1" );
    endElement( "DdlAllowed" );
  }

  public void useProcedureBlock( Object classObject, boolean value ) throws Exception
  {
    startElement( "ProcedureBlock" );
    // The char overload writes a single '1' or '0' as the element text.
    if( value ) writeElement( '1' ); else writeElement( '0' );
    endElement( "ProcedureBlock" );
  }

  public void defineReturnType( Object methodObject, String type ) throws Exception
  {
    startElement( "ReturnType" );
    writeElement(type);
    endElement( "ReturnType" );
  }

  public void defineIsFinal( Object methodObject, boolean value ) throws Exception
  {
    startElement( "Final" );
    if( value ) writeElement( '1' ); else writeElement( '0' );
    endElement( "Final" );
  }

  public void defineIsStatic( Object methodObject, boolean value ) throws Exception
  {
    startElement( "ClassMethod" );
    if( value ) writeElement( '1' ); else writeElement( '0' );
    endElement( "ClassMethod" );
  }

  public void defineBody( Object methodObject, String body) throws Exception
  {
    startElement( "Implementation" );
    // The body is wrapped in CDATA so the markup characters in the code need no escaping.
    startCDATA();

    writeElement( body );

    endCDATA();
    endElement( "Implementation" );
  }

  public void defineArguments( Object methodObject, String[] types, String[] names, boolean[] ref, String[] defaults  ) throws Exception
  {
    StringBuffer formalSpecBuffer = new StringBuffer();

    // Example: types {"%String","%Integer"}, names {"a","b"}, ref {true,false}, defaults
    // {null,"5"} give "&a:%String,b:%Integer=5". names and ref must be at least as long as types,
    // or indexing throws ArrayIndexOutOfBoundsException.
    for(int i=0;i<types.length;i++){
      if( ref[i] ) formalSpecBuffer.append( "&" );
      formalSpecBuffer.append( names[i] );
      formalSpecBuffer.append( ":" );
      formalSpecBuffer.append( types[i] );
      // defaults may be null as a whole, or per entry, to leave out the "=value" part.
      if( (defaults != null) && (defaults[i] != null ) ){
        formalSpecBuffer.append( "=" + defaults[i] );
      }
      // A comma goes only between entries; an empty types array yields an empty FormalSpec.
      if( (i!=(types.length-1)) ){
        formalSpecBuffer.append( "," );
      }
    }

    startElement( "FormalSpec" );
    startCDATA();
    writeElement( formalSpecBuffer.toString() );
    endCDATA();
    endElement( "FormalSpec" );
  }

  public void defineArguments( Object methodObject, String[] types, String[] names  ) throws Exception
  {
    boolean[] ref = new boolean[types.length];

    for(int i=0;i<ref.length;i++){
      ref[i]=false;
    }

    // The new array is all nulls, so no argument gets a default, and ref is all false, so none is
    // marked with "&".
    defineArguments( methodObject, types, names, ref, new String[types.length] );
  }

  public Object createMethod( Object classObject, String methodName )
  throws Exception
  {
    // Method is left open; saveMethod must close it after the argument, return type and body
    // calls.
    startElement( "Method" );
    addAttribute( "name", methodName );

    return classObject;
  }


  public Object createProperty( Object classObject, String name, String type )
  throws Exception
  {
    startElement( "Property" );
    addAttribute( "name", name );

    // A "list " prefix is cut off, so "list %String" becomes type "%String" plus a list Collection
    // element.
    if( type.startsWith( "list " ) ) {
      type = type.substring( 5 );
      startElement( "Collection" );
      writeElement("list");
      endElement( "Collection" );
    }

    // The six-character "array " prefix is removed in the same way, and the array form also gets a
    // STORAGEDEFAULT parameter of "list".
    if( type.startsWith( "array " ) ) {
      type = type.substring( 6 );
      startElement( "Collection" );
      writeElement("array");
      endElement( "Collection" );

      startElement( "Parameter" );
      addAttribute( "name", "STORAGEDEFAULT" );
      addAttribute( "value", "list" );
      endElement( "Parameter" );
    }

    startElement( "Type" );
    writeElement( type );
    endElement( "Type" );

    endElement( "Property" );

    return classObject;
  }


  public Object createParameter( Object classObject, String name, String no )
  throws Exception
  {
    // The String default goes into CDATA and is written as given.
    startElement( "Parameter" );
    addAttribute( "name", name );

    startElement( "Type" );
    writeElement( "STRING" );
    endElement( "Type" );

    startElement( "Default" );
    startCDATA();
    writeElement( no );
    endCDATA();
    endElement( "Default" );

    endElement( "Parameter" );
    return classObject;

  }


  public Object createParameter( Object classObject, String name, int no )
  throws Exception
  {
    startElement( "Parameter" );
    addAttribute( "name", name );

    startElement( "Type" );
    writeElement( "INTEGER" );
    endElement( "Type" );

    startElement( "Default" );
    startCDATA();
    writeElement( String.valueOf( no ) );
    endCDATA();
    endElement( "Default" );

    endElement( "Parameter" );
    return classObject;
  }


  public Object createParameter( Object classObject, String name, boolean yes )
  throws Exception
  {
    // The boolean becomes the literal text "true" or "false" for the Default element.
    String arg = "true";

    if( yes==false )
      arg = "false";

    startElement( "Parameter" );
    addAttribute( "name", name );

    startElement( "Type" );
    writeElement( "BOOLEAN" );
    endElement( "Type" );

    startElement( "Default" );
    startCDATA();
    writeElement( arg );
    endCDATA();
    endElement( "Default" );

    endElement( "Parameter" );
    return classObject;

  }


  public Object createClassParameter( Object classObject, String name, Object value, String type )
  throws Exception
  {
    // Dispatch needs both the type name and the boxed Java type to match. For example, "INTEGER"
    // with a Long value, or any null value, falls through to the exception.
    if( ( type.equals( "BOOLEAN" ) ) && ( value instanceof Boolean ) ){
      return createParameter( classObject, name, ((Boolean)value).booleanValue() );
    }
    else if( ( type.equals( "INTEGER" ) ) && ( value instanceof Integer ) ){
      return createParameter( classObject, name, ((Integer)value).intValue() );
    }
    else if( ( type.equals( "STRING" ) ) && ( value instanceof String ) ){
      return createParameter( classObject, name, (String)value );
    }
    else
      throw new Exception( "Unsupported parameter type" );
  }


  public Object createIndex( Object classObject, String name, String props, String type )
  throws Exception
  {
    // The index Type is written as passed; the overload below leaves the Type element out.
    startElement( "Index" );
    addAttribute( "name", name );

    startElement( "Properties" );
    writeElement( props );
    endElement( "Properties" );

    startElement( "Type" );
    writeElement( type );
    endElement( "Type" );

    endElement( "Index" );

    return classObject;
  }


  public Object createIndex( Object classObject, String name, String props )
  throws Exception
  {
    startElement( "Index" );
    addAttribute( "name", name );

    startElement( "Properties" );
    writeElement( props );
    endElement( "Properties" );

    endElement( "Index" );
    return classObject;

  }

  /**
   * Writes the storage locations as given, and names DefaultData after globalName, so "Person"
   * gives "PersonDefaultData".
   */
  public Object createStorage( Object classObject, String globalName, String[] fields, String dataLocation, String idLocation, String indexLocation, String streamLocation, String dataName ) throws Exception
  {
    startElement( "Storage" );
    addAttribute( "name", "Default" );

    startElement( "Type" );
    writeElement( "%Library.CacheStorage" );
    endElement( "Type" );

    startElement( "DataLocation" );
    writeElement(dataLocation);
    endElement( "DataLocation" );

    startElement( "DefaultData" );
    writeElement(globalName+"DefaultData");
    endElement( "DefaultData" );

    startElement( "IdLocation" );
    writeElement(idLocation);
    endElement( "IdLocation" );

    startElement( "IndexLocation" );
    writeElement(indexLocation);
    endElement( "IndexLocation" );

    startElement( "StreamLocation" );
    writeElement(streamLocation);
    endElement( "StreamLocation" );

    startElement( "Data" );
    addAttribute( "name", dataName);

    // Each field becomes a Value element numbered from 1 that wraps an inner Value holding the
    // field. For example, {"Name","Age"} gives name="1" holding Name and name="2" holding Age.
    for( int i=0; i< fields.length; i++ ){

      startElement("Value");
      addAttribute("name", Integer.toString(i+1));

      startElement("Value");
      writeElement(fields[i]);
      endElement("Value");

      endElement("Value");
    }

    endElement( "Data" );

    endElement( "Storage" );
    return classObject;
  }


  /**
   * Same storage layout without the location elements and DefaultData.
   */
  public Object createStorage( Object classObject, String globalName, String[] fields, String dataName)
  throws Exception
  {
    startElement( "Storage" );
    addAttribute( "name", "Default" );

    startElement( "Type" );
    writeElement( "%Library.CacheStorage" );
    endElement( "Type" );

    startElement( "Data" );
    addAttribute( "name", dataName);

    for( int i=0; i< fields.length; i++ ){

      startElement("Value");
      addAttribute("name", Integer.toString(i+1));

      startElement("Value");
      writeElement(fields[i]);
      endElement("Value");

      endElement("Value");
    }

    endElement( "Data" );

    endElement( "Storage" );
    return classObject;
  }

  public Object setSqlTableName( Object classObject, String tableName ) throws Exception
  {
    startElement( "SqlTableName" );
    writeElement( tableName );
    endElement( "SqlTableName" );

    return classObject;
  }

  /**
   * No throws clause is needed, because the private writers throw no checked exceptions.
   */
  public Object setClassType( Object classObject, String classTypeStr )
  {
    startElement( "ClassType" );
    writeElement( classTypeStr );
    endElement( "ClassType" );

    return classObject;
  }

  public void defineSystem( Object classObject, int systemNumber )
  throws Exception
  {
    startElement( "System" );
    // Only 3 and 4 produce content; any other number leaves an empty System element.
    if( systemNumber == 4)
      writeElement( '4' );
    else if( systemNumber == 3)
      writeElement( '3' );

    endElement( "System" );
  }


  public Reader saveClass( Object classObject )
  throws Exception
  {
    // Each save call appends these closing tags, so only one save call per createEmptyClass gives
    // a balanced document.
    endElement( "Class" );
    endElement( "Export" );
    stringWriter.flush();

    return new StringReader( stringWriter.toString() );
  }


  public String saveAsString( Object classObject )
  throws Exception
  {
    endElement( "Class" );
    endElement( "Export" );
    stringWriter.flush();

    return stringWriter.toString();
  }


  public File saveAsFile( Object classObject, String fileName )
  throws Exception
  {
    endElement( "Class" );
    endElement( "Export" );
    stringWriter.flush();


    // The timestamp makes the prefix longer. File.createTempFile needs a prefix of at least three
    // characters, adds its own random part and puts the file in the default temp directory.
    String now = Long.toString(System.currentTimeMillis());

    File tmpFile = File.createTempFile(fileName+now, ".xml");

    // UTF-8 matches the encoding named in the XML declaration.
    FileWriter fileWriter = new FileWriter(tmpFile, StandardCharsets.UTF_8);
    fileWriter.write(stringWriter.toString());
    fileWriter.close();

    return tmpFile;
  }

  /**
   * Appends directly after an open start tag, so it is only valid while startTagClosed is false,
   * that is, straight after startElement.
   */
  private void addAttribute( String attribute, String value )
  {
    stringWriter.write( " "+attribute+"=\""+value+"\"" );
  }

  /**
   * Example: after "<Class name=\"X\"", startElement("Super") writes ">\r\n<Super". Each element
   * starts on a new CRLF line.
   */
  private void startElement( String name )
  {
    if( startTagClosed == false ){
      stringWriter.write( ">" );
      startTagClosed = true;
    }
    stringWriter.write( "\r\n<"+name);
    startTagClosed = false;
  }

  /**
   * A still-open tag becomes an empty element, for example "<Type" becomes "<Type></Type>". The
   * end tag gets no newline, so text stays on the same line as its tags.
   */
  private void endElement( String name )
  {
    if( startTagClosed )
      stringWriter.write( "</"+name+">" );
    else{
      stringWriter.write( "></"+name+">" );
      startTagClosed = true;
    }
  }

  private void writeElement( String name )
  {
    if( startTagClosed == false ){
      stringWriter.write( ">" );
      startTagClosed = true;
    }
    stringWriter.write( name );
  }

  private void writeElement( char c )
  {
    if( startTagClosed == false ){
      stringWriter.write( ">" );
      startTagClosed = true;
    }
    stringWriter.write( c );
  }

  private void startCDATA()
  {
    if( startTagClosed == false ){
      stringWriter.write( ">" );
      startTagClosed = true;
    }
    stringWriter.write( "<![CDATA[" );
  }

  /**
   * The flag is left alone because startCDATA has already closed the enclosing start tag.
   */
  private void endCDATA()
  {
    stringWriter.write( "]]>" );
  }

  /**
   * Written once with no leading newline; every element that follows begins with CRLF.
   */
  private void startDocument()
  {
    stringWriter.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
  }
}
