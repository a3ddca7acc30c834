/*
 * Builds the outgoing request as a CPTOSRV element containing an optional RAND value, the library
 * version, and each queued command serialised in the order it was added. rand can be assembled in
 * pieces through putRandPart. Serializer failures are rethrown as XmlException.
 */
package com.jaldetor.shotngetcore.data;

import com.jaldetor.shotngetcore.SGErrors;
import com.jaldetor.shotngetcore.command.Command;
import com.jaldetor.shotngetcore.exception.XmlException;
import com.jaldetor.shotngetcore.i.ISerializable;
import com.jaldetor.shotngetcore.util.Constants;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class Request implements ISerializable {
	private ArrayList<Command> commands;
	private String rand;

	public Request() {
		this.commands = new ArrayList<Command>();
	}

	public void serialiser(XmlSerializer ser) throws XmlException {
        try {
			ser.startTag(null, "CPTOSRV");
				// RAND is left out entirely when no value was set, rather than written empty.
				if (rand != null) {
					ser.startTag(null, "RAND");
						ser.text(rand);
					ser.endTag(null, "RAND");
				}
				ser.startTag(null, "VER");
					ser.text(Constants.VERSION);
				ser.endTag(null, "VER");
				ser.startTag(null, "CMDS");
					// Each command writes its own element inside CMDS; an empty list gives an
					// empty CMDS element.
					for (Command cmd : commands)
						cmd.serialiser(ser);
				ser.endTag(null, "CMDS");
			ser.endTag(null, "CPTOSRV");
		} catch (IllegalArgumentException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IllegalStateException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		} catch (IOException e) {
			throw new XmlException(e, SGErrors.XML_SERIALIZER);
		}
	}

	public void addCommand(Command cmd) {
		commands.add(cmd);
	}

	/**
	 * The first chunk replaces null and later chunks are appended, so text split across events is
	 * rebuilt whole.
	 */
	public void putRandPart(String text) {
		if(rand == null) {
			rand = text;
		} else {
            rand = rand.concat(text);
		}
	}

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    /**
     * Returns the live list, so caller changes show up in the next serialisation.
     */
    public ArrayList<Command> getCommands() {
        return commands;
    }
}
