/*
 * Body that carries a single username value under the key username.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateUserNameRequest  implements Serializable {
    //region Variables

    @SerializedName("username") public  String username;

    //endregion
}
