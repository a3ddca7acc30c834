/*
 * Single method that writes into a caller-owned XmlSerializer, failing with XmlException.
 */
package com.jaldetor.shotngetcore.i;

import com.jaldetor.shotngetcore.exception.XmlException;

import org.xmlpull.v1.XmlSerializer;

public interface ISerializable
{
    public void serialiser(XmlSerializer serializer) throws XmlException;
}
