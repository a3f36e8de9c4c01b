package SolroRen.DB.DBHelper.Model;

import java.util.concurrent.Callable;

/// A call that takes its arguments from params
public abstract class Operation<T> implements Callable<T> {
    /// Arguments handed to the call
    public Object[] params;
}
