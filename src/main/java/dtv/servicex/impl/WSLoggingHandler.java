/*
 * Writes each SOAP message and fault to the debug log, with the contents of sensitive tags masked
 * first. The constructor fills a map from tag name to a number, and each pair is passed to
 * XmlUtils.maskTagContents. handleMessage and handleFault both go through logMessage and return
 * true, so the handler chain goes on. Each message is logged under a category made of this class
 * name and the service ID from the message context, so debug logging can be enabled for one
 * service at a time.
 */
package dtv.servicex.impl;

import dtv.servicex.impl.config.req.ServiceConfig;
import dtv.util.StringUtils;
import dtv.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SOAP handler that logs the messages of a web service, masking sensitive tag contents.
 *
 *
 */
public class WSLoggingHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * Map keys are case-sensitive, so cardNumber and CardNumber are separate entries.
     */
    private Map<String, Integer> _tagsToMask;

    /**
     * The default constructor.
     */
    public WSLoggingHandler() {
        this._tagsToMask = new HashMap<>();
        
        this._tagsToMask.put("track1", 0);
        this._tagsToMask.put("track2", 0);
        this._tagsToMask.put("pin", 0);
        this._tagsToMask.put("cardNumber", 4);
        this._tagsToMask.put("CardNumber", 4);
        this._tagsToMask.put("expDate", 0);
        this._tagsToMask.put("phoneNumber", 0);
        this._tagsToMask.put("password", 0);
        this._tagsToMask.put("username", 0);
        this._tagsToMask.put("companyGUID", 0);
        this._tagsToMask.put("tk", 0);
        this._tagsToMask.put("user", 0);
        this._tagsToMask.put("pass", 0);
        this._tagsToMask.put("cuenta", 0);
        this._tagsToMask.put("inUser", 0);
        this._tagsToMask.put("inPsw", 0);
    }
    
    @Override
    public void close(MessageContext argContext) {        
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }

    @Override
    public boolean handleFault(SOAPMessageContext argContext) {
        logMessage(argContext);
        // Returning true lets the fault continue to the remaining handlers, as in handleMessage.
        return true;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext argContext) {
        logMessage(argContext);
        return true;
    }

    /**
     * Logs the content of the SOAP message provided via the context parameter, beautified where possible. The serviceId
     * to log under is pulled from the context as well.
     *
     * @param argContext The SOAP messaging context object.
     */
    private void logMessage(SOAPMessageContext argContext) {
        String serviceId = (String)argContext.get(ServiceConfig.SERVICE_ID);
        // For service ID Foo the category is dtv.servicex.impl.WSLoggingHandler.Foo; a missing ID
        // adds the text null.
        String loggerCategory = WSLoggingHandler.class.getName() + "." + serviceId;
        Logger logger = LogManager.getLogger(loggerCategory);


        // All serializing and masking is skipped unless debug is on for this service's category.
        if (logger.isDebugEnabled()) {
            Boolean isRequest = (Boolean)argContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            String preface = isRequest ? "Outbound SOAP request" : "Inbound SOAP response";

            preface += StringUtils.NEW_LINE;

            SOAPMessage message = argContext.getMessage();
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // Writes out the whole SOAP message, which is then decoded as UTF-8 text.
                message.writeTo(byteStream);
                String debugMessage = new String(byteStream.toByteArray(), StandardCharsets.UTF_8);

                try {
                    // If beautifying fails, the raw text is masked and logged instead.
                    debugMessage = XmlUtils.getBeautifiedXml(debugMessage);
                } catch (RuntimeException e) {
                    // Ignored; the message could not be beautified and is logged as is.
                }

                StringBuffer debugMsgBuffer = new StringBuffer(debugMessage);
                // Masking runs after beautifying, so it edits the exact text that is logged, in
                // place in the buffer.
                maskSensitiveData(debugMsgBuffer);

                logger.debug(preface + debugMsgBuffer);
            } catch (Exception ex) {
                // Errors are logged and not rethrown, so a logging failure never stops the
                // message; the callers still return true.
                logger.error("CAUGHT EXCEPTION handling the logging of [" + preface + "] for service [" + serviceId + "]", ex);
            }
        }
    }
    
    private void maskSensitiveData(StringBuffer argUnmaskedMsg) {
        for (Map.Entry<String, Integer> entry : this._tagsToMask.entrySet()) {
            // Tags are masked one at a time; a HashMap gives no fixed order.
            XmlUtils.maskTagContents(argUnmaskedMsg, entry.getKey(), entry.getValue());
        }
    }
}
