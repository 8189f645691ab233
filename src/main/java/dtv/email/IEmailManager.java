/*
 * Sends jobs made by factory F, either scheduled for later or at once.
 */
package dtv.email;

import javax.mail.MessagingException;

public interface IEmailManager<J extends IEmailJob, F extends IEmailJobFactory<J>>
{
  F getFactory();
  
  void scheduleEmailToBeSent(J argEmailJob);
  
  void sendEmailNow(J argEmailJob) throws MessagingException;
}
