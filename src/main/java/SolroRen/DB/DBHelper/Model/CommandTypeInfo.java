package SolroRen.DB.DBHelper.Model;

/// Kind of command to execute
public enum CommandTypeInfo {
    StoredProcedure
}
