// Stand-in for the object-relational mapper's external transaction controller: a session that
// has one takes part in the container's JTA transactions. Named in the sessions file
// (external-transaction-controller-class).
package oracle.toplink.sessions;

public interface ExternalTransactionController {
}
