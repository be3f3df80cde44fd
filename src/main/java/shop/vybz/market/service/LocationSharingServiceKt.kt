package shop.vybz.market.service

/**
 * Key shared by startSharing and onStartCommand. Values of 0 or less stop the service.
 */
const val EXTRA_JOB_ID = "job_id"
