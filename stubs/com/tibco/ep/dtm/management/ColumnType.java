// Stand-in for the platform's admin host: the types of the columns of a command's table.
package com.tibco.ep.dtm.management;

public enum ColumnType
{
    STRING
}
