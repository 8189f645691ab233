package dtv.data2.access.transaction;

/**
 * A data source that takes part in two-phase commits.
 */
public interface ITransactionalDataSource {

   void commitPhase1(TransactionToken argTransToken);

   void commitPhase2(TransactionToken argTransToken);

   void rollback(TransactionToken argTransToken);
}
