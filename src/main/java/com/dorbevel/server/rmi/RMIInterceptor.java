package com.dorbevel.server.rmi;

import java.io.IOException;

/**
 * Takes part in ORMI calls: on the sending side it adds its context to a request and reads the
 * reply's, on the receiving side it applies the request's context and may add one to the reply.
 * Contexts travel with the command under the interceptor's identifier.
 */
public interface RMIInterceptor
{
  boolean isInterested(int command);

  Object processSendRequest() throws IOException;

  void processReceiveRequest(Object context, RMIInterceptorContext metaContext) throws IOException;

  Object processSendReply() throws IOException;

  void processReceiveReply(Object contextData) throws IOException;

  void receiveException(Throwable th) throws InterceptorNotificationException;

  void sendException(Throwable th) throws InterceptorNotificationException;

  int getIdentifier();
}
