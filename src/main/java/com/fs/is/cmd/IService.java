/*
 * The contract for services that ServiceClient creates by reflection and calls with the command.
 */
package com.fs.is.cmd;

public interface IService {
    Command processCommand(Command command);
}
