package dtv.servicex;

import java.util.List;

/**
 * IHasSubAdaptation is responsible for declaring the operations necessary
 * for sub-adaptations to be performed on the component instances.  They are:
 * preparation, adaptation, decoration and transformation of a candidate
 * for sub-adaptation.
 */
public interface IHasSubAdaptation {

  /**
   * Initializes the IPreparer instance to be used
   * to prepare the source and target for adaptation.
   * @param argPreparer Pre-manufactured IPreparer instance.
   */
  void setPreparer(IPreparer argPreparer);

  /**
   * Initializes the instance of ITransformer instance
   * which is to be used for object transformation after
   * the Decorators are applied.  May be set to <code>null</code> if
   * necessary.
   * @param argTransformer Pre-manufactured ITransformer instance.
   */
  void setTransformer(ITransformer argTransformer);

  /**
   * Sets the List of IAdapter instances to apply to the prepared
   * adaptation source and target, to construct the decoration
   * target object.
   * @param argAdapters List of IAdapter instances.
   */
  void setAdapters(List<IAdapter> argAdapters);

  /**
   * Sets the List of IDecorator instances to apply to the
   * decoration target object post-adaptation.
   * @param argDecorators List of IDecorator instances.
   */
  void setDecorators(List<IDecorator> argDecorators);

  /**
   * Launches the sub-adaptation workflow for the supplied object and returns
   * the fully-prepared result.
   * @param argAdaptationCandidate Object which is to be sub-adapted.
   * @return Fully prepared object to be applied.
   */
  Object processSubAdaptation(Object argAdaptationCandidate);

}
