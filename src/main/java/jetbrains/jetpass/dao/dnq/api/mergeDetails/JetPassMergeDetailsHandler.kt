/*
 * Merges a user with the accounts and identities found by extra sign-in attempts, using auth
 * results stored on the current user. persistAuthResults replaces those results with the attempts,
 * the computed found users and either hashed core credentials or an error id. doMerge reads them
 * back, checks they name the requested target, merges the chosen found users and the details of
 * the chosen no-user attempts into the current user, and can turn the stored credentials into new
 * login or email details. doMerge throws when no results are stored, so the results must be
 * persisted before a merge.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import java.util.LinkedList
import java.util.regex.Pattern

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.jetpass.api.authority.login.TransientAuthAttempt
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.core.api.BaseCoreUserDetailsImpl
import jetbrains.jetpass.auth.module.core.api.EmailUserDetailsImpl
import jetbrains.jetpass.auth.module.core.api.LoginUserDetailsImpl
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.login.LoginHandler
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.api.permissionCache.PrivilegedRunner
import jetbrains.jetpass.dao.api.userDetails.MergeDetailsHandler
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.distinctEntities
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.authority.login.JetPassAuthAttempt
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthAttempt
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthFoundUser
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdHashedCoreCredentials
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdLoginContext
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import jetbrains.jetpass.userManagement.persistence.password.PasswordStrengthSuggester
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordException

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("mergeDetailsHandler")
class JetPassMergeDetailsHandler : MergeDetailsHandler {
    companion object : KLogging() {
        /**
         * Case-insensitive email-shaped pattern; createHubCredentials uses it to decide whether a
         * stored username becomes email details or login details.
         */
        private val EMAIL_PATTERN: Pattern = Pattern.compile("[\\w\\-]+(?:[\\+\\.][\\w\\-]+)*@(?:[\\w\\-]+\\.)+[a-z]{2,}", Pattern.CASE_INSENSITIVE)
    }

    @Autowired
    @Qualifier("privilegedRunner")
    lateinit var privilegedRunner: PrivilegedRunner

    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer
    /**
     * The DAO getters read through daoContainer on every access, so they work only after Spring
     * has injected it; earlier use throws UninitializedPropertyAccessException.
     */
    private val userDAO get() = daoContainer.jetPassUserDAO
    private val userDetailsDAO get() = daoContainer.jetPassUserDetailsDAO
    private val serviceDAO: ServiceDAO get() = daoContainer.jetPassServiceDAO

    internal val loginHandler: LoginHandler
        get() = daoContainer.jetPassAuthModuleDAO.loginHandler

    override fun authenticate(
        currentUser: User,
        targetUserId: String,
        username: String,
        password: String
    ): HierarchicalAuthResults {
        logger.info {
            "User $currentUser is trying to authenticate as [$username]"
        }

        // The on-behalf authentication always runs through the privileged runner, whatever the
        // relation between currentUser and targetUserId.
        return privilegedRunner.eval(AuthenticateOnBehalfTransaction(this, currentUser, targetUserId, username, password))
    }

    @Throws(DataAccessException::class)
    override fun merge(
        currentUser: User,
        targetUserId: String,
        foundUserIds: Iterable<String>,
        noUserAttemptIds: Iterable<String>,
        shouldCreateCoreDetails: Boolean
    ): User {

        // The operation carries all the arguments; it is either handed to the privileged runner or
        // invoked directly.
        val mergeOperation = MergeOperation(this, currentUser, targetUserId, foundUserIds, noUserAttemptIds, shouldCreateCoreDetails)

        // Only a merge into the caller's own account is run with elevated rights; a merge into
        // another user runs under the caller's normal permissions.
        return if (currentUser.id == targetUserId) {
            privilegedRunner.eval(mergeOperation)
        } else {
            mergeOperation()
        }
    }

    internal fun doMerge(
        currentUser: User,
        targetUserId: String,
        foundUserIds: Iterable<String>,
        noUserAttemptIds: Iterable<String>,
        shouldCreateCoreDetails: Boolean
    ): User {
        logInfo(currentUser.id) {
            "Is started with foundUserIds=${foundUserIds.toList()}, " +
                    "noUserAttemptIds=${noUserAttemptIds.toList()}, " +
                    "shouldCreateCoreDetails=$shouldCreateCoreDetails."
        }

        // The current user must have an id, otherwise EmptyFieldException is thrown before any
        // lookup.
        val xdCurrentUser = userDAO.resolve(
            currentUser.id ?: throw EmptyFieldException(User::class.java.simpleName, "id"),
            readonly = true
        ) as XdUser
        val xdTargetUser: XdUser = if (currentUser.id == targetUserId) {
            xdCurrentUser
        } else {
            userDAO.resolve(targetUserId, readonly = true) as XdUser
        }

        // Both checks run before any change: the stored auth results must exist and must name the
        // same target user as this call.
        val xdAuthResults = getAuthResultsChecked(xdCurrentUser)
        checkTargetUser(xdCurrentUser, xdTargetUser, xdAuthResults)

        // Found users and no-user details are merged only when the target is the caller; for
        // another target only the credential step below can run.
        if (xdCurrentUser == xdTargetUser) {
            val basicLoginContext = xdAuthResults.loginContext.toBasic()
            val clientService = serviceDAO.get(basicLoginContext.clientServiceId)

            // Unknown found-user ids are silently dropped, while an unknown no-user attempt id
            // makes getNoUserAttemptEntities throw.
            val foundUsersList = getFoundUserEntities(foundUserIds, xdAuthResults)
            val noUserAttemptsList = getNoUserAttemptEntities(noUserAttemptIds, xdAuthResults)

            val allAttempts = LinkedList<XdAuthAttempt>()

            foundUsersList.forEach { foundUser ->
                allAttempts.addAll(foundUser.attempts.asSequence().toList())
            }

            // Each stored attempt of the chosen found users is re-resolved with the login context
            // saved at authentication time, so the merge works on the users those attempts resolve
            // to now. resolveTries maps every attempt to its Try result.
            val resolveTries = allAttempts.map { JetPassAuthAttempt(it, daoContainer) }
                .associateWith { loginHandler.resolve(it, basicLoginContext, clientService, false) }

            with(xdAuthResults) {
                // The found-user list is cleared before the failure check, so this step runs even
                // when a resolution then fails.
                foundUsers.clear()
                assertNoResolutionFailures(xdCurrentUser.uuid, resolveTries)
                // t.get() is safe here only because assertNoResolutionFailures has already thrown
                // on any failed Try.
                mergeFoundUsers(xdCurrentUser, resolveTries.map { (_, t) -> t.get().user })

                mergeNoUserDetails(xdCurrentUser, noUserAttemptsList.map { JetPassAuthAttempt(it, daoContainer).externalUserDetails })
            }
        }

        if (shouldCreateCoreDetails) {
            // The last argument tells whether the caller is creating credentials for themselves;
            // if not, the new details are flagged for a password change.
            createHubCredentials(
                xdTargetUser,
                xdAuthResults.coreCredentials,
                xdCurrentUser == xdTargetUser
            )
        }

        return userDAO.wrapEntity(xdTargetUser)
    }

    private fun checkTargetUser(
        xdCurrentUser: XdUser,
        xdTargetUser: XdUser,
        xdAuthResults: XdAuthResults
    ) {
        // Compares the target recorded when the results were stored with the one requested now.
        // For example, results stored for target A and a merge requested for target B throw
        // wrongTargetUser with both logins.
        if (xdAuthResults.targetUser.uuid != xdTargetUser.uuid) {
            val targetUserLogin = xdAuthResults.targetUser.login
            val actualUserLogin = xdTargetUser.login

            logError(xdCurrentUser.uuid) { "Target user mismatch: actual [$actualUserLogin], expected [$targetUserLogin]" }
            throw MergeDetailsException.wrongTargetUser(targetUserLogin, actualUserLogin)
        }
    }

    private fun getAuthResultsChecked(xdCurrentUser: XdUser): XdAuthResults {
        // tryAuthResults is nullable; a missing value means no results are stored, and the merge
        // cannot proceed.
        return xdCurrentUser.tryAuthResults ?: run {
            logError(xdCurrentUser.uuid) { "No auth results found" }
            throw MergeDetailsException.noAuthResults()
        }
    }

    private fun mergeNoUserDetails(xdCurrentUser: XdUser, detailsToAdd: List<UserDetails>) {
        if (detailsToAdd.isNotEmpty()) {
            // Duplicates are removed before persisting, so two attempts that carry the same
            // details create only one copy.
            val distinctDetailsToAdd = detailsToAdd.distinctEntities()

            logInfo(xdCurrentUser.uuid) { "Adding user details $distinctDetailsToAdd" }

            distinctDetailsToAdd.forEach {
                userDetailsDAO.persist(it, xdCurrentUser)
            }
        }
    }

    private fun mergeFoundUsers(xdCurrentUser: XdUser, foundUsers: List<User>) {
        // The current user is dropped from the list, since it cannot be merged into itself.
        val resolvedUsers = foundUsers.filter { it.id != xdCurrentUser.uuid }

        if (resolvedUsers.isNotEmpty()) {
            // Old UUIDs recorded in the history as now belonging to the current user mark users
            // already merged into it. These are filtered out so the same user is not merged twice.
            val aliases = XdHistoryUUID.all().query(XdHistoryUUID::newUser eq xdCurrentUser)
                .asSequence().map(XdHistoryUUID::oldUUID).toList()

            val distinctResolvedUsers = resolvedUsers.distinctEntities().filter { aliases.contains(it.id).not() }

            logInfo(xdCurrentUser.uuid) { "Merging users $distinctResolvedUsers" }

            val userToStay = userDAO.wrapEntity(xdCurrentUser)

            // The current user stays, and every remaining distinct user is merged into it.
            userDAO.merge(userToStay, distinctResolvedUsers, null, null, null, null, null, false)
        }
    }

    private fun createHubCredentials(
        xdTargetUser: XdUser,
        persistedCredentials: XdHashedCoreCredentials?,
        itsMe: Boolean
    ) {
        // Two preconditions: credentials must be stored, and they must not carry an errorId.
        // Otherwise a specific MergeDetailsException is thrown.
        val pCredentials = persistedCredentials.assertPersistedCredentialsNotNull(xdTargetUser)
        pCredentials.assertPersistedCredentialsValid(xdTargetUser)

        val username = pCredentials.username
        val passwordHash = pCredentials.passwordHash

        // The username must be free both as a login and as an email before any details are
        // created.
        assertUsernameIsFree(xdTargetUser, username)
        assertEmailIsFree(xdTargetUser, username)

        // A missing hash throws IllegalStateException through error(), so no details are
        // persisted.
        val newCoreDetails = if (passwordHash == null) {
            logError(xdTargetUser.uuid) { "Password hash is missing" }
            error("Can't add Hub credentials because of the password hash calculation error")
        } else {
            val newCoreDetailsImpl: BaseCoreUserDetailsImpl = if (username matches EMAIL_PATTERN.toRegex()) {
                EmailUserDetailsImpl().apply { email = EmailContactImpl(username) }
            } else {
                LoginUserDetailsImpl().apply { login = username }
            }

            newCoreDetailsImpl.user = userDAO.wrapEntity(xdTargetUser)

            // The details are persisted first, and the stored SHA hash and salt are then set on
            // the persisted object. The plain password is never needed here.
            userDetailsDAO.persist(newCoreDetailsImpl, xdTargetUser)
                .also { it.setSHAPassword(passwordHash, pCredentials.salt) }
        }
        // Credentials created for another user must be changed by that user at next sign-in.
        if (!itsMe) {
            newCoreDetails.passwordChangeRequired = true
        }
    }

    private fun assertNoResolutionFailures(
        currentUserId: String,
        resolveTries: Map<JetPassAuthAttempt, Try<UserDetails, DataAccessException>>
    ) {
        // Only failed Try values are kept, each paired with its attempt id for the log.
        val resolutionFailures: List<Pair<String, DataAccessException>> =
            resolveTries
                .filterValues { it is Try.Failure }
                .map { (attempt, resolveTry) -> Pair(attempt.id, (resolveTry as Try.Failure<DataAccessException>).error) }

        if (resolutionFailures.isEmpty()) {
            return
        }

        logError(currentUserId) { "Failed to resolve attempts: $resolutionFailures" }
        // Every failure is logged, but only the first one's DataAccessException is thrown.
        resolutionFailures.firstOrNull()?.let { throw it.second }
    }

    private fun getNoUserAttemptEntities(noUserAttemptIds: Iterable<String>, xdAuthResults: XdAuthResults): List<XdAuthAttempt> {
        val existingIds = xdAuthResults.noUserAttempts.map { it.uuid }
        // Iterable minus returns the requested ids absent from the stored attempts. For example,
        // requested [a, b] with stored [a] gives [b], and ItemNotFoundException is thrown for b.
        val invalidIds = noUserAttemptIds - existingIds

        if (invalidIds.isNotEmpty()) {
            throw ItemNotFoundException(AuthAttempt::class.java.simpleName, invalidIds.first())
        }

        // The result follows the order of the stored attempts, not the order of the requested ids.
        return xdAuthResults.noUserAttempts.filter { it.uuid in noUserAttemptIds }
    }

    private fun getFoundUserEntities(foundUserIds: Iterable<String>, xdAuthResults: XdAuthResults): List<XdAuthFoundUser> =
        xdAuthResults.foundUsers
            .asSequence()
            .filter { it.uuid in foundUserIds }
            .toList()

    internal fun getHierarchicalResults(authResults: XdAuthResults): HierarchicalAuthResults =
        JetPassHierarchicalAuthResults(authResults, daoContainer)

    internal fun persistAuthResults(
        currentUser: XdUser,
        targetUser: XdUser,
        authAttempts: Iterable<TransientAuthAttempt>,
        credentials: Credentials
    ): XdAuthResults {
        // Any earlier results of the current user are deleted first, so the new results replace
        // them.
        currentUser.tryAuthResults?.delete()

        logAuthAttempts(authAttempts)

        // Attempts are stored only when the user authenticates for themselves; for another target
        // the results carry an empty attempt list.
        val xdAttempts: List<XdAuthAttempt> = if (currentUser.uuid == targetUser.uuid) {
            authAttempts.map { attempt ->
                val module = daoContainer.jetPassAuthModuleDAO
                    .resolve(attempt.externalUserDetails.authModule)
                // Each attempt stores its module, the module's serialized form of the external
                // details, the matching persisted details if they resolve, and a similar user. A
                // similar user equal to the target is dropped.
                XdAuthAttempt.new(
                    module,
                    module.serialize(attempt.externalUserDetails),
                    attempt.persistedUserDetails?.resolveOrNull(daoContainer.jetPassUserDetailsDAO),
                    attempt.similarUser?.takeIf { it.id != targetUser.uuid }
                        ?.resolveOrNull(daoContainer.jetPassUserDAO)
                )
            }
        } else {
            logInfo(currentUser.uuid) { "Attempts are not saved for another target user" }
            emptyList()
        }

        val result = XdAuthResults.new(
            currentUser,
            targetUser,
            xdAttempts,
            XdLoginContext.new(credentials.context)
        )

        // Found users must be calculated before persistCredentials, which reads foundUsers to pick
        // its error id.
        result.calculateFoundUsers()

        persistCredentials(credentials, result, authAttempts)

        return result
    }

    private fun persistCredentials(
        credentials: Credentials,
        xdAuthResults: XdAuthResults,
        authAttempts: Iterable<TransientAuthAttempt>
    ) {
        // Only username/password sign-ins produce core credentials; any other credential type
        // leaves coreCredentials unset.
        if (credentials !is UsernamePasswordCredentials) {
            return
        }

        // True when at least one attempt was passed in; in that case the username is already taken
        // by an external identity and no password is hashed.
        val hasSuccessfulAuth = authAttempts.any()

        if (hasSuccessfulAuth) {
            // all() is true on an empty sequence. So with no found users and no no-user attempts
            // the "ownedBy.current" error is chosen, and any found user without own credentials or
            // any no-user attempt gives "busy".
            if (xdAuthResults.foundUsers.asSequence().all { it.ownCredentials } &&
                xdAuthResults.noUserAttempts.none()
            ) {
                xdAuthResults.coreCredentials = XdHashedCoreCredentials.fromError(
                    credentials.username,
                    "auth.mergeDetails.credentials.ownedBy.current"
                )
            } else {
                xdAuthResults.coreCredentials = XdHashedCoreCredentials.fromError(
                    credentials.username,
                    "auth.mergeDetails.credentials.busy"
                )
            }
        } else {
            val username = credentials.username

            // Four sources are checked for the username: login details, user logins, email details
            // and profile emails.
            val sameLoginDetails = XdLoginUserDetails
                .filter { it.login eq username }

            val sameLoginUsers = XdBaseUser
                .filter { it.login eq username }

            val sameEmailDetails = XdEmailUserDetails
                .query(XdEmailUserDetails::email matches (XdEmailContact::email eq username))

            val sameEmailProfiles = XdProfile
                .query(XdProfile::email matches (XdEmailContact::email eq username))

            // The sequences are concatenated lazily, so any() stops at the first match and later
            // queries may not run.
            val found = sameLoginDetails.asSequence() +
                    sameLoginUsers.asSequence() +
                    sameEmailDetails.asSequence() +
                    sameEmailProfiles.asSequence()

            // A taken username stores an error instead of a hash; createHubCredentials later
            // rejects any credentials that carry an errorId.
            xdAuthResults.coreCredentials = when {
                found.any() -> XdHashedCoreCredentials.fromError(
                    credentials.username,
                    "auth.mergeDetails.username.busy"
                )

                else -> createHashedCredentials(credentials.username, credentials.password, xdAuthResults.owner)
            }
        }
    }

    private fun createHashedCredentials(
        username: String,
        plainPassword: String,
        currentUser: XdBaseUser
    ): XdHashedCoreCredentials {
        return try {
            // The strength check runs before hashing, so a weak password never produces a salt or
            // hash.
            PasswordHashier.checkPasswordStrength(plainPassword, currentUser)

            val salt = PasswordHashier.generateSaltDefault()
            val hashedPassword = PasswordHashier.hash(plainPassword, salt, false)
            XdHashedCoreCredentials.fromPassword(username, hashedPassword, salt)
        } catch (ex: WeakPasswordException) {
            // The weak password is not stored; only a message id for its measured strength is kept
            // as the error.
            val errorId = PasswordStrengthSuggester.getMessageId(ex.strength)
            XdHashedCoreCredentials.fromError(username, errorId)
        }
    }

    private fun logAuthAttempts(authAttempts: Iterable<TransientAuthAttempt>) {
        val messageBuilder = StringBuilder("Authentication results:\n")
        authAttempts.forEach {
            messageBuilder.append("\t" +
                    "Auth module ${it.authModule.name}: " +
                    "authentication of [{${it.externalUserDetails.email}" +
                    "}] succeeded. ")

            // When an attempt has both persisted details and a similar user, only the existing
            // user is logged.
            when {
                it.persistedUserDetails != null -> messageBuilder.append("Found existing user ")
                    .append("[${it.persistedUserDetails?.user?.login}]")
                it.similarUser != null -> messageBuilder.append("Found similar user ")
                    .append("[${it.similarUser?.login}]")
            }

            messageBuilder.append("\n")
        }

        // Only the final toString sits inside the debug lambda; the text above is built even when
        // debug logging is off.
        logger.debug { messageBuilder.toString() }
    }

    /**
     * Only email user details are checked here; profile emails are not searched.
     */
    private fun assertEmailIsFree(xdTargetUser: XdUser, username: String) {
        if (XdEmailUserDetails
                .query(
                    XdEmailUserDetails::email matches (XdEmailContact::email eq username)
                )
                .isNotEmpty
        ) {
            logError(xdTargetUser.uuid) { "Email [$username] is already in use" }
            throw MergeDetailsException.busyEmail()
        }
    }

    private fun assertUsernameIsFree(xdTargetUser: XdUser, username: String) {
        if (XdLoginUserDetails
                .query(XdLoginUserDetails::login eq username)
                .isNotEmpty
        ) {
            logError(xdTargetUser.uuid) { "Login [$username] is already in use" }
            throw MergeDetailsException.busyLogin()
        }
    }

    /**
     * A non-null errorId, set when the credentials were stored, makes the credentials unusable,
     * and that id is passed on in the exception.
     */
    private fun XdHashedCoreCredentials.assertPersistedCredentialsValid(xdTargetUser: XdUser) {
        errorId?.let {
            logError(xdTargetUser.uuid) { "Credentials contain an error [$it]" }
            throw MergeDetailsException.authErrorEncountered(it)
        }
    }

    private fun XdHashedCoreCredentials?.assertPersistedCredentialsNotNull(xdTargetUser: XdUser): XdHashedCoreCredentials =
        this ?: run {
            logError(xdTargetUser.uuid) { "Hub credentials not found" }
            throw MergeDetailsException.hubCredentialsNotFound()
        }

    /**
     * Copies the stored address, user agent, client service id and access time into a
     * LoginContext, so attempts are re-resolved as at authentication time.
     */
    private fun XdLoginContext.toBasic(): LoginContext {
        return LoginContext.Basic(
            this.address,
            this.userAgent,
            this.clientServiceId,
            this.accessTime
        )
    }

    /**
     * The message lambda runs only inside the logger's lambda, so it is evaluated only when that
     * level is enabled. Each line is prefixed with the user id.
     */
    private fun logInfo(currentUserId: String, message: () -> String) {
        logger.info { "[$currentUserId] ${message()}" }
    }

    private fun logError(currentUserId: String, message: () -> String) {
        logger.error { "[$currentUserId] ${message()}" }
    }
}
