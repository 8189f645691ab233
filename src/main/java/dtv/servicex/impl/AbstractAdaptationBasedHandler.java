/*
 * Runs two adaptation pipelines on top of the web service handler. On the request side, the
 * preparer splits a candidate into a source and a target, each adapter copies data from source to
 * target, and each decorator may wrap or replace the target. A transformer, if set, produces the
 * final payload. The response side follows the same preparer, adapter and decorator steps but can
 * be switched off. All collaborators arrive through setters, and the getters turn unset lists into
 * shared empty lists so that the loops never see null.
 */
package dtv.servicex.impl;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IAdaptationBasedHandler;
import dtv.servicex.IAdapter;
import dtv.servicex.IDecorator;
import dtv.servicex.IPreparer;
import dtv.servicex.ITransformer;

import java.util.Collections;
import java.util.List;

/**
 * Generic IServiceHandler implementation which depends on the adaptation-based approach to
 * call third-party services via the JAX-WS framework.
 */
public abstract class AbstractAdaptationBasedHandler<S, REQ extends IServiceRequest, RESP extends IServiceResponse>
    extends AbstractWebServiceHandler<S, REQ, RESP>
    implements IAdaptationBasedHandler<REQ, RESP> {

  /**
   * Immutable shared defaults that callers of the list getters must not modify.
   */
  private static final List<IAdapter> NO_ADAPTERS = Collections.emptyList();
  private static final List<IDecorator> NO_DECORATORS = Collections.emptyList();

  private List<IAdapter> _requestAdapters;
  private List<IDecorator> _requestDecorators;
  private IPreparer _requestPreparer;
  private ITransformer _requestTransformer;

  /**
   * Response processing is on unless it is explicitly disabled.
   */
  private boolean _processResponse = true;
  private List<IAdapter> _responseAdapters;
  private List<IDecorator> _responseDecorators;
  private IPreparer _responsePreparer;
  private ITransformer _responseTransformer;

  public List<IAdapter> getRequestAdapters() {
    return _requestAdapters != null ? _requestAdapters : NO_ADAPTERS;
  }

  public List<IDecorator> getRequestDecorators() {
    return _requestDecorators != null ? _requestDecorators : NO_DECORATORS;
  }

  public IPreparer getRequestPreparer() {
    return _requestPreparer;
  }

  public ITransformer getRequestTransformer() {
    return _requestTransformer;
  }

  public List<IAdapter> getResponseAdapters() {
    return _responseAdapters != null ? _responseAdapters : NO_ADAPTERS;
  }

  public List<IDecorator> getResponseDecorators() {
    return _responseDecorators != null ? _responseDecorators : NO_DECORATORS;
  }

  public IPreparer getResponsePreparer() {
    return _responsePreparer;
  }

  public ITransformer getResponseTransformer() {
    return _responseTransformer;
  }

  @Override
  public void setParameter(String argName, Object argValue) {
    // Pass the parameter along to the request adapters as well.
    for (IAdapter requestAdapter : getRequestAdapters()) {
      requestAdapter.setParameter(argName, argValue);
    }
    super.setParameter(argName, argValue);
  }

  @Override
  public void setProcessResponse(boolean argProcessResponse) {
    _processResponse = argProcessResponse;
  }

  @Override
  public void setRequestAdapters(List<IAdapter> argRequestAdapters) {
    _requestAdapters = argRequestAdapters;
  }

  @Override
  public void setRequestDecorators(List<IDecorator> argRequestDecorators) {
    _requestDecorators = argRequestDecorators;
  }

  @Override
  public void setRequestPreparer(IPreparer argRequestPreparer) {
    _requestPreparer = argRequestPreparer;
  }

  @Override
  public void setRequestTransformer(ITransformer argRequestTransformer) {
    _requestTransformer = argRequestTransformer;
  }

  @Override
  public void setResponseAdapters(List<IAdapter> argResponseAdapters) {
    _responseAdapters = argResponseAdapters;
  }

  @Override
  public void setResponseDecorators(List<IDecorator> argResponseDecorators) {
    _responseDecorators = argResponseDecorators;
  }

  @Override
  public void setResponsePreparer(IPreparer argResponsePreparer) {
    _responsePreparer = argResponsePreparer;
  }

  @Override
  public void setResponseTransformer(ITransformer argResponseTransformer) {
    _responseTransformer = argResponseTransformer;
  }

  protected boolean getProcessResponse() {
    return _processResponse;
  }

  protected Object handleRequestAdaptation(Object argAdaptationCandidate, IServiceRequest argAuxiliaryData) {
    // A request preparer must be configured, because it is used without a null check.
    IPreparer requestPreparer = getRequestPreparer();
    // prepare must run before the two getters, since the preparer holds the source and target it
    // builds for this candidate.
    requestPreparer.prepare(argAdaptationCandidate);
    Object requestAdaptationSource = requestPreparer.getPreparedObject();
    Object requestAdaptationTarget = requestPreparer.getTargetObject();
    // Adapters work by side effect on the same target and run in list order, so a later adapter
    // can overwrite fields set by an earlier one.
    for (IAdapter requestAdapter : getRequestAdapters()) {
      requestAdapter.adapt(requestAdaptationSource, requestAdaptationTarget);
    }
    for (IDecorator requestDecorator : getRequestDecorators()) {
      // Each decorator receives the previous decorator's result, which lets a decorator wrap the
      // target, for example in a header envelope, and pass the wrapper on.
      requestAdaptationTarget = requestDecorator.decorate(requestAdaptationTarget, argAuxiliaryData);
    }
    // With no transformer set, the decorated target itself is the payload.
    if (getRequestTransformer() != null) {
      return getRequestTransformer().transform(requestAdaptationTarget);
    } else {
      return requestAdaptationTarget;
    }
  }

  protected Object handleResponseAdaptation(Object argResponse, IServiceRequest argAuxiliaryData) {
    // When response processing is disabled, callers get null and the response preparer is never
    // touched, so it may be left unset.
    if (!getProcessResponse()) {
      return null;
    }
    IPreparer responsePreparer = getResponsePreparer();
    responsePreparer.prepare(argResponse);
    Object responseAdaptationSource = responsePreparer.getPreparedObject();
    Object responseAdaptationTarget = responsePreparer.getTargetObject();
    for (IAdapter responseAdapter : getResponseAdapters()) {
      responseAdapter.adapt(responseAdaptationSource, responseAdaptationTarget);
    }
    for (IDecorator responseDecorator : getResponseDecorators()) {
      responseAdaptationTarget = responseDecorator.decorate(responseAdaptationTarget, argAuxiliaryData);
    }
    return responseAdaptationTarget;
  }

}
