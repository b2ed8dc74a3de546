package shared

/** The result that a DataCallback accepts. */
class OperationResult
