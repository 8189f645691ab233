package dtv.servicex.impl;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities for working with web services.
 *
 */
public class ServiceUtils {

    private static final Logger _logger = LogManager.getLogger(ServiceUtils.class);

    /**
     * Converts a web service date to a Java Date.
     *
     * @param argXmlDate date to convert
     * @return java date
     */
    public static Date toJavaDate(XMLGregorianCalendar argXmlDate) {
        // A null input gives null. Otherwise the instant is kept.
        return argXmlDate == null ? null : argXmlDate.toGregorianCalendar().getTime();
    }

    /**
     * Converts a Java date to a web service XML gregorian calendar.
     *
     * @param argDate date to convert
     * @return XML gregorian calendar
     */
    public static XMLGregorianCalendar toWebServiceDate(Date argDate) {
        if (argDate == null) {
            return null;
        }

        // The calendar takes the JVM default time zone, so the XML value carries that zone's
        // offset.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(argDate);

        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
        } catch (DatatypeConfigurationException ex) {
            _logger.error(DatatypeFactory.class.getName()
                    + " implementation was not found or could not be instantiated.", ex);
            // A factory failure also returns null, which callers cannot tell apart from a null
            // input.
            return null;
        }
    }

    /**
     * Converts a Java date to a web service XML gregorian calendar without including
     * timezone information.
     *
     * @param argDate date to convert
     * @return XML gregorian calendar without the time zone
     */
    public static XMLGregorianCalendar toWebServiceDateIgnoreTimezone(Date argDate) {
        XMLGregorianCalendar calendar = toWebServiceDate(argDate);
        // By setting this to undefined, it will force it to leave off the timezone.
        if (calendar != null) {
            // Only the zone field is cleared. The fields still hold local time in the JVM default
            // zone.
            calendar.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
        }
        return calendar;
    }

}
