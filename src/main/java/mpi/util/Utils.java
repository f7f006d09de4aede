package mpi.util;

/**
 * File helpers; getContent reads the lines of a UTF-8 file as tk.calnovan.Utils does.
 */
public class Utils extends tk.calnovan.Utils {
}
