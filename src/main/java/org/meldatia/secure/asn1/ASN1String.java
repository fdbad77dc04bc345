package org.meldatia.secure.asn1;

/**
 * Common interface for string types in ASN.1 encoding
 */
public interface ASN1String
{
    /**
     * @return String value
     */
    String getString();
}
