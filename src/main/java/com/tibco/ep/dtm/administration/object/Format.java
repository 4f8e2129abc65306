/*
 * Names the three formats as lower-case constants: xml, json, csv.
 */
package com.tibco.ep.dtm.administration.object;

public enum Format
{
    xml,
    json,
    csv
}
