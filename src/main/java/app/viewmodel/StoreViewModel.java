/*
 * ViewModel that owns a SparseList and exposes a shared FontRequestHolder, built with 3, as its
 * static factory. The lifecycle calls onCleared when the model is discarded, and that method
 * resets the list's slots and size.
 */
package app.viewmodel;

import app.collection.SparseList;
import app.shared.FontRequestHolder;

import androidx.lifecycle.ViewModel;

public final class StoreViewModel extends ViewModel {
    public static final FontRequestHolder factory = new FontRequestHolder(3);
    public final SparseList map = new SparseList();

    @Override // androidx.lifecycle.ViewModel
    public final void onCleared() {
        SparseList map = this.map;
        int size = map.size;
        if (size > 0) {
            // a stored entry always fails the cast
            map.values[0].getClass();
            throw new ClassCastException();
        }
        Object[] values = map.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        // Setting size to 0 after nulling the slots leaves the list reporting no entries.
        map.size = 0;
    }
}
