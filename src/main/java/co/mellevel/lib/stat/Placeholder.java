package co.mellevel.lib.stat;

public class Placeholder {
}
