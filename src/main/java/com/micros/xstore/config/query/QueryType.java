package com.micros.xstore.config.query;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A configured query: its name, the DTX type a query without SQL reads, and its SQL.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryType")
public class QueryType {

   @XmlAttribute(name = "name")
   private String _name;

   @XmlAttribute(name = "dtx")
   private String _dtx;

   @XmlElement(name = "SQL")
   private String _sql;

   public String getName() {
      return _name;
   }

   public String getDtx() {
      return _dtx;
   }

   public String getSQL() {
      return _sql;
   }
}
