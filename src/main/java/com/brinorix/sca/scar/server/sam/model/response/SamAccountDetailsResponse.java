package com.brinorix.sca.scar.server.sam.model.response;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Account details from the accounts service; status "ENABLE" means enabled.
 */
@Getter
@Setter
public class SamAccountDetailsResponse {

    private String accountId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * A plain string, so any status value deserialises; only "ENABLE" counts as enabled.
     */
    private String status;
    private Date created;
    private String secretKey;
}
