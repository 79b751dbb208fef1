package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeService;

import org.w3c.dom.Element;

/**
 * Base class for data services that read data within a secured transaction.
 *
 */
public abstract class NmeReadDataServiceBase implements INmeService {

    private final INmeDataModel model;
    private final INmeSecurity security;

    /**
     * Constructor.
     *
     * @param models source data model
     * @param security security service to enforce on this service
     */
    public NmeReadDataServiceBase(INmeModels models, INmeSecurity security) {
        this.model = models.getDataModel();
        this.security = security;
    }

    /**
     * Subclasses implement this. The transaction passed in is already secured and is closed by the
     * caller, so subclasses must not close it.
     */
    protected abstract void execute(Element request, Element response, INmeOnlineTransaction transaction,
            INmeServiceRequestInfo requestInfo) throws NmeException;

    @Override
    public void execute(Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
        // Any transaction created by the model is replaced by the secured one returned next, and
        // that one is closed in the finally block; if securing fails, the original is closed here.
        INmeOnlineTransaction transaction = model.createTransaction();

        boolean secured = false;
        try {
            transaction = security.secureTransaction(transaction, requestInfo);
            secured = true;
        } finally {
            if (!secured) {
                transaction.close();
            }
        }

        try {
            execute(request, response, transaction, requestInfo);
        } finally {
            // Runs whether execute succeeds or throws, so the transaction is released on every
            // path.
            transaction.close();
        }
    }

    @Override
    public boolean isDataService() {
        return true;
    }
}
