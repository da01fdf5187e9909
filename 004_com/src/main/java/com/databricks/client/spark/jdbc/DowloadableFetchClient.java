package com.databricks.client.spark.jdbc;

import com.databricks.client.dsi.core.impl.DSIDriverSingleton;
import com.databricks.client.dsi.exceptions.OperationCanceledException;
import com.databricks.client.hivecommon.HiveJDBCSettings;
import com.databricks.client.hivecommon.api.HS2Client;
import com.databricks.client.hivecommon.api.HiveExecutionContext;
import com.databricks.client.hivecommon.api.HiveOperationContext;
import com.databricks.client.hivecommon.api.HiveServer2BaseBuffer;
import com.databricks.client.hivecommon.api.RowsetBuffer;
import com.databricks.client.hivecommon.core.HiveJDBCCommonDriver;
import com.databricks.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.databricks.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.databricks.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.databricks.client.support.ILogger;
import com.databricks.client.support.IWarningListener;
import com.databricks.client.support.LogUtilities;
import com.databricks.client.support.exceptions.ErrorException;

/**
 * Fetch client that uses {@link ResultFileDownloadManager} to read
 * query results from downloaded result files.
 */
public class DowloadableFetchClient extends HS2Client {

    /**
     * Set lazily from the driver on the first response that carries result links. Later calls on
     * the link path expect it to be set already.
     */
    private ResultFileDownloadManager m_resultFileDownloadManager;

    public DowloadableFetchClient(HiveJDBCSettings settings, TProtocol protocol, ILogger logger,
            IWarningListener warningListener) throws ErrorException {
        super(settings, protocol, logger, warningListener);
    }


    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            super.disconnect();
        }
        finally
        {
            // Always un-register client on close
            unregisterClient();
        }
    }

    /**
     * Fetches rows into the buffer, either directly from the server or from
     * downloaded result files when the server returns result links.
     *
     * @param context Execution context.
     * @param rowsetBuffer Rowset buffer.
     * @param numRows Number of rows.
     * @throws ErrorException Throws if any error occurs.
     * @throws OperationCanceledException Operation has been cancelled.
     */
    @Override
    public void fetchNRows(HiveOperationContext context, RowsetBuffer<HiveServer2BaseBuffer> rowsetBuffer, int numRows)
            throws ErrorException, OperationCanceledException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Assumed true before fetching. fetchFromServer and the final row-count check can
        // overwrite it.
        rowsetBuffer.m_bufferHasMoreRows = true;

        // Fetch from server if results are not returned via cloud result files.
        if (!context.m_isServerReturnedResultLinks) {
            // Fetch data from server.
            fetchFromServer(context, rowsetBuffer, numRows);

            // Checked again because the fetch just made may have switched this context to result
            // links.
            if (!context.m_isServerReturnedResultLinks) {
                // Keep the operation open while the buffer has more rows.
                if (rowsetBuffer.m_bufferHasMoreRows) {
                    context.m_hasOpenOperation = true;
                }

                // Server doesn't have any more rows so close the operation
                // if necessary.
                if (!context.m_serverHasMoreRows) {
                    closeOperation(context);
                }

                // The rows came back inline, so the file-download path below is skipped.
                return;
            }
            else {
                // Obtained only once per client. The cast expects the driver singleton to be a
                // SparkJDBC42Driver.
                if (null == m_resultFileDownloadManager) {
                    m_resultFileDownloadManager = ((SparkJDBC42Driver) DSIDriverSingleton.getInstance())
                        .getResultFileDownloadManager(this);
                }

                m_resultFileDownloadManager.addFileLinks((DownloadableExecutionContext) context,
                    rowsetBuffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks());
            }
        }

        // Throw exception if SSL is required for result download but not enabled.
        if (context.m_settings.m_downloadableResultSettings.m_isSslRequiredForQueryResultDownload && (null == context.m_settings.m_serverSSLSettings || !context.m_settings.m_serverSSLSettings.m_enableSSL)) {
            // This check runs on every fetch that takes the link path, not only the first one.
            throw HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(HiveJDBCMessageKey.FILE_DOWNLOAD_SSL_NOT_ENABLED.name());
        }

        // The cast holds because createExecutionContext always builds a
        // DownloadableExecutionContext.
        DownloadableExecutionContext executionContext = (DownloadableExecutionContext) context;

        // In case if server returned cloud file links.
        while (m_resultFileDownloadManager.getNextDownloadedFile(executionContext, rowsetBuffer)) {
            // With no retry pending and no rows left on the server, the operation is closed and
            // the method returns. This skips the row-count update at the end.
            if (!executionContext.m_downloadNeedRetry && !executionContext.m_serverHasMoreRows) {
                rowsetBuffer.m_bufferHasMoreRows = false;
                closeOperation(executionContext);
                return;
            }

            // Fetch next batch when a retry is needed or the server has more rows.
            fetchFromServer(context, rowsetBuffer, numRows);

            // Take hasMoreRows from the server response or from the buffer.
            if (correctHasMoreRowsResult()) {
                context.m_serverHasMoreRows = rowsetBuffer.getBuffer().m_hiveServer2Buffer.isHasMoreRows();
            } else {
                context.m_serverHasMoreRows = rowsetBuffer.m_bufferHasMoreRows;
            }


            // Register the newly returned file links.
            m_resultFileDownloadManager.addFileLinks(executionContext,
                rowsetBuffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks());
            // Wait before retrying the download.
            if (executionContext.m_downloadNeedRetry &&
                    context.m_settings.m_downloadableResultSettings.m_downloadRetryWaitTime > 0) {
                try {
                    // An interrupt ends the wait and the loop. It is logged and the flag is kept set.
                    Thread.sleep(context.m_settings.m_downloadableResultSettings.m_downloadRetryWaitTime);
                } catch (InterruptedException e) {
                    LogUtilities.logWarning("Got an exception while waiting for retry: " + e.getMessage(), m_logger);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // After the loop, the flag reflects only what is buffered. For example, 0 rows gives
        // false.
        rowsetBuffer.m_bufferHasMoreRows = 0 < rowsetBuffer.getNumRows();
    }

    @Override
    protected ErrorException handleTTransportException(TTransportException transportException, String location) {

        LogUtilities.logFunctionEntrance(m_logger);

        ErrorException errException;
        // The client is unregistered before delegating, so a broken transport also removes this
        // client from the download manager.
        unregisterClient();
        errException = super.handleTTransportException(transportException, location);
        return errException;
    }

    @Override
    protected HiveExecutionContext createExecutionContext() {
        LogUtilities.logFunctionEntrance(m_logger);

        // fetchNRows casts the context to this type, so the two must stay in step.
        return new DownloadableExecutionContext(m_settings);
    }

    private void unregisterClient() {
        LogUtilities.logFunctionEntrance(m_logger);

        // Unregistering happens only when the driver is the Spark driver and a manager already
        // exists. Disconnecting never creates a manager.
        if (DSIDriverSingleton.getInstance() instanceof SparkJDBC42Driver) {
            SparkJDBC42Driver sparkJDBC42Driver = (SparkJDBC42Driver) DSIDriverSingleton.getInstance();

            if (ResultFileDownloadManager.isResultDownloadManagerCreated()) {
                sparkJDBC42Driver.getResultFileDownloadManager(this).unregisterClient(this);
            }
        }
    }

}
