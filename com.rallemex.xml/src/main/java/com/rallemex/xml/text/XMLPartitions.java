package com.rallemex.xml.text;

/**
 * Partition type names and scanner states shared by the partition scanner, the content assistant
 * and the viewer configuration.
 */
public interface XMLPartitions { 
    /**
     * Predefined partition name: Xml Processing Instructions
     */
    public final static String  XML_PI= "__xml_pi";
    /**
     * Predefined partition name: Xml Doctype Declaration.
     */
    public final static String  XML_DOCTYPE= "__xml_doctype";
    /**
     * Predefined partition name: Xml Comments
     */
    public final static String  XML_COMMENT= "__xml_comment";
    /**
     * Predefined partition name Xml CDATA
     */
    public static final String  XML_CDATA= "__xml_cdata";
    /** 
     * Predefined content type: tags
     */
    public final static String XML_TAG= "__xml_tag";
    /** 
     * Predefined content type: Attribute values.
     */
    public final static String XML_ATTR_VALUE= "__xml_attr_value";
    
    //
    // scanning states.
    //
    public final static int S_XML= 0;
    /**
     * States 1 to 6 index the scanner's token table and the per-type scanner array, with S_XML (0)
     * as default content. Their order must stay aligned with XMLTextTools.CONTENT_TYPES.
     */
    public final static int S_PI= 1;
    public final static int S_DOCTYPE= 2;
    public final static int S_COMMENT= 3;
    public final static int S_CDATA= 4;
    public final static int S_TAG= 5;
    public final static int S_ATTR_VALUE= 6;
    
    /**
     * Identifier for the partitioning used by xml tools.
     * 
     */
    public final static String XML_PARTITIONING= "___xml_partitioning";
}
