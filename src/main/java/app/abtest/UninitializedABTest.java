package app.abtest;

import android.util.Log;

import com.transsion.abtest.ABTest;

/**
 * Placeholder used before init. Every lookup logs an error and returns an empty variant with zero
 * ids and null info.
 */
public class UninitializedABTest extends ABTest {
    public UninitializedABTest() {
        super(null, null, null);
    }

    @Override
    public TargetVariant getVariant(long layerId) {
        Log.e("ABTest", "ABTest init method not called");
        return new TargetVariant();
    }

}
