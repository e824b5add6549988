/*
 * Holds the activation service's XML reply: a required status plus optional id and remain values,
 * all kept as strings.
 */
package com.obdeto.app.model.service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Activation service response.
 */
@Root()
public class ActivationResult {

	@Element(name="id", required=false)
	public String mId;
	
    @Element(name = "status")
    public String mStatus;
    
    @Element(name="remain", required=false)
    public String mRemain;
}
