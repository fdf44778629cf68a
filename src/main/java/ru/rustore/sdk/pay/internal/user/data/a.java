/*
 * Holds one nullable AppUserEmail; it starts null and any code can replace it.
 */
package ru.rustore.sdk.pay.internal.user.data;

import org.jetbrains.annotations.Nullable;

import ru.rustore.sdk.pay.model.AppUserEmail;

public final class a {
    @Nullable
    public AppUserEmail a;
}
