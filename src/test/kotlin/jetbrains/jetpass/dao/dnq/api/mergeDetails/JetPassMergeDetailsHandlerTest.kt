/*
 * Exercises the merge handler end to end against the real Spring context. Each test authenticates
 * one user with another user's or an external account's credentials, then merges what was found
 * and checks the stored users, details and history. All tests share one context and one external
 * module, but each builds its own users with unique logins. Most merge calls follow an
 * authenticate for the same current and target user, whose stored results they act on.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import external.signin.SignInService
import java.util.UUID
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults.FoundUser
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.core.api.LoginUserDetailsImpl
import jetbrains.jetpass.auth.module.dnq.XdExternalAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.UserImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.transactional
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * Fifteen characters, so it passes the length check, and it differs from every generated login.
 */
private const val PASSWORD = "strong-password"

class JetPassMergeDetailsHandlerTest {
    companion object {
        /**
         * Built once for the whole class; building the context also seeds the core module through
         * the DAO container.
         */
        private val context = AnnotationConfigApplicationContext("jetbrains.jetpass")
        private val handler = context.getBean("mergeDetailsHandler", JetPassMergeDetailsHandler::class.java)
        private val daoContainer = context.getBean("daoContainer", JetPassDAOContainer::class.java)
        private val signInService = SignInService()

        init {
            // Registers the external module with the service that later tests add accounts to.
            transactional { XdExternalAuthModule.new { name = "External"; service = signInService } }
        }
    }

    /**
     * The five characters of user- plus eight uuid characters give a 13-character login, long
     * enough to pass the length check.
     */
    private fun unique(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"

    /**
     * Creates a user with a profile, an optional profile email, and core login details equal to
     * the login with PASSWORD hashed. Returns the user's wrapper.
     */
    private fun user(email: String? = null): User = transactional {
        val name = unique("user")
        val xdUser = XdUser.new {
            login = name
            profile = XdProfile.new { this.email = email?.let { XdEmailContact.new { this.email = it } } }
        }
        val salt = PasswordHashier.generateSaltDefault()
        daoContainer.jetPassUserDetailsDAO.persist(LoginUserDetailsImpl().also { it.login = name }, xdUser)
            .setSHAPassword(PasswordHashier.hash(PASSWORD, salt, false), salt)
        daoContainer.jetPassUserDAO.wrapEntity(xdUser)
    }

    private fun externalAccount(email: String = unique("mail") + "@example.org") =
        unique("external").also { signInService.add(SignInService.Account(it, PASSWORD, email)) }

    /**
     * Fails unless exactly one stored login details entry carries this login.
     */
    private fun details(login: String) = XdLoginUserDetails.filter { it.login eq login }.asSequence().single()

    /**
     * Gives the user core credentials for the username by storing results, then merging with only
     * the core-details flag set.
     */
    private fun createCoreDetails(user: User, username: String, password: String = PASSWORD) {
        handler.authenticate(user, user.id, username, password)
        handler.merge(user, user.id, emptyList(), emptyList(), true)
    }

    /**
     * Returns the code of the MergeDetailsException that the block must throw.
     */
    private fun mergeCode(block: () -> Unit) = assertThrows(MergeDetailsException::class.java, block).code

    @Test
    fun `authenticate finds the user whose core credentials are given`() {
        val alice = user()
        val bob = user()

        // Bob's core details match, so he is found with ownCredentials false, and the core
        // credentials carry a busy error id.
        val results = handler.authenticate(alice, alice.id, bob.login, PASSWORD)

        assertEquals(listOf(FoundUser(bob.id, bob, false)), results.foundUsers)
        assertEquals("auth.mergeDetails.credentials.busy", results.coreCredentialsErrorId)
    }

    @Test
    fun `authenticate reports an external account that nobody holds as a no-user attempt`() {
        val alice = user()
        val login = externalAccount()

        // The core module finds nothing, and the external account has no stored details and no
        // profile with its random email, so only a no-user attempt results.
        val results = handler.authenticate(alice, alice.id, login, PASSWORD)

        assertEquals(emptyList<FoundUser>(), results.foundUsers)
        assertEquals(login, (results.noUserAttempts.values.single() as LoginUserDetailsImpl).login)
    }

    @Test
    fun `core credentials carry the error that the username and password call for`() {
        val alice = user()
        val bob = user()
        fun errorId(username: String, password: String) = handler.authenticate(alice, alice.id, username, password).coreCredentialsErrorId

        // A fresh username with a strong password gets no error; the five-character password is
        // under the minimum of eight.
        assertNull(errorId(unique("new"), PASSWORD))
        assertEquals("auth.password.weak.tooShort", errorId(unique("new"), "short"))
        // Alice's 13-character login passes the length check and so reaches the same-as-login
        // rule.
        assertEquals("auth.password.weak.sameAsLogin", errorId(unique("new"), alice.login))
        // Bob's login counts as taken even with a wrong password, while alice's own credentials
        // are reported as already hers.
        assertEquals("auth.mergeDetails.username.busy", errorId(bob.login, "wrong-password"))
        assertEquals("auth.mergeDetails.credentials.ownedBy.current", errorId(alice.login, PASSWORD))
    }

    @Test
    fun `authenticate fails for unknown users and inside a read-only transaction`() {
        val alice = user()

        // An unknown target id and an unknown current user both fail lookup.
        assertThrows(ItemNotFoundException::class.java) { handler.authenticate(alice, "unknown", alice.login, PASSWORD) }
        assertThrows(ItemNotFoundException::class.java) {
            handler.authenticate(UserImpl("unknown", "nobody"), alice.id, alice.login, PASSWORD)
        }
        assertThrows(AuthenticationException::class.java) {
            // Storing the results needs a writable transaction.
            transactional(readonly = true) { handler.authenticate(alice, alice.id, alice.login, PASSWORD) }
        }
    }

    @Test
    fun `merge takes over the found users`() {
        val alice = user()
        val bob = user()
        // Found ids are user uuids, here bob's.
        val foundUserIds = handler.authenticate(alice, alice.id, bob.login, PASSWORD).foundUsers.map { it.id }

        // Merge returns the current user, equal by id and login.
        assertEquals(alice, handler.merge(alice, alice.id, foundUserIds, emptyList(), false))

        assertNull(XdUser.resolve(bob.id))
        // Bob's login details now belong to alice and his old uuid points at her. Authenticating
        // again therefore finds alice as owner of the credentials.
        assertEquals(alice.id, details(bob.login).user.uuid)
        assertEquals(alice.id, XdHistoryUUID.filter { it.oldUUID eq bob.id }.asSequence().single().newUser.uuid)
        assertEquals(listOf(FoundUser(alice.id, alice, true)), handler.authenticate(alice, alice.id, bob.login, PASSWORD).foundUsers)
    }

    @Test
    fun `merge of a similar user attaches the external account to it first`() {
        val email = unique("carol") + "@example.org"
        val alice = user()
        val carol = user(email)
        // Carol's profile email equals the external account's email, so carol is the similar user
        // found.
        val login = externalAccount(email)
        val results = handler.authenticate(alice, alice.id, login, PASSWORD)

        handler.merge(alice, alice.id, results.foundUsers.map { it.id }, emptyList(), false)

        // The external details end up on alice, and carol has been merged away.
        assertNull(XdUser.resolve(carol.id))
        assertEquals(alice.id, details(login).user.uuid)
    }

    @Test
    fun `merge fails without results, for another target and for a found user that is gone`() {
        val alice = user()
        val bob = user()
        // No results have been stored for alice yet.
        assertEquals(MergeDetailsException.NO_RESULTS, mergeCode { handler.merge(alice, alice.id, emptyList(), emptyList(), false) })

        handler.authenticate(alice, alice.id, bob.login, PASSWORD)
        // The results just stored name alice, not bob, as target.
        assertEquals(MergeDetailsException.WRONG_TARGET_USER, mergeCode { handler.merge(alice, bob.id, emptyList(), emptyList(), true) })

        val email = unique("carol") + "@example.org"
        val carol = user(email)
        // Alice finds carol through the external account, and then bob absorbs carol, so alice's
        // stored found user points at a deleted user.
        val foundUserIds = handler.authenticate(alice, alice.id, externalAccount(email), PASSWORD).foundUsers.map { it.id }
        handler.authenticate(bob, bob.id, carol.login, PASSWORD)
        handler.merge(bob, bob.id, listOf(carol.id), emptyList(), false)
        assertThrows(ItemNotFoundException::class.java) { handler.merge(alice, alice.id, foundUserIds, emptyList(), false) }
    }

    @Test
    fun `merge attaches an external account that nobody holds`() {
        val alice = user()
        val login = externalAccount()
        // The keys are attempt ids, which merge takes as no-user attempt ids.
        val attemptIds = handler.authenticate(alice, alice.id, login, PASSWORD).noUserAttempts.keys

        handler.merge(alice, alice.id, emptyList(), attemptIds, false)

        // The stored details are login details bound to the external module and owned by alice,
        // and the next authenticate finds them as hers.
        assertEquals("External", details(login).authModule.name)
        assertEquals(alice.id, details(login).user.uuid)
        assertEquals(listOf(FoundUser(alice.id, alice, true)), handler.authenticate(alice, alice.id, login, PASSWORD).foundUsers)
    }

    @Test
    fun `merge refuses a no-user attempt id that authenticate did not store`() {
        val alice = user()
        handler.authenticate(alice, alice.id, externalAccount(), PASSWORD)

        // Only ids of attempts stored by authenticate are accepted.
        assertThrows(ItemNotFoundException::class.java) { handler.merge(alice, alice.id, emptyList(), listOf("unknown"), false) }
    }

    @Test
    fun `merge creates core credentials for another target user`() {
        val admin = user()
        val bob = user()
        val email = unique("new") + "@example.org"
        // An admin authenticates with bob as target and a fresh email as username; no error means
        // core credentials can be created.
        assertNull(handler.authenticate(admin, bob.id, email, PASSWORD).coreCredentialsErrorId)

        handler.merge(admin, bob.id, emptyList(), emptyList(), true)

        assertEquals(listOf(FoundUser(bob.id, bob, true)), handler.authenticate(bob, bob.id, email, PASSWORD).foundUsers)
        // Created for another user, the credentials require a password change, and their username
        // is then taken for anyone else.
        assertTrue(XdPasswordUserDetails.filter { it.user eq XdUser.resolve(bob.id) }.asSequence().any { it.passwordChangeRequired })
        val other = user()
        assertEquals("auth.mergeDetails.username.busy", handler.authenticate(other, other.id, email, "another-password").coreCredentialsErrorId)
    }

    @Test
    fun `merge refuses core credentials that are missing, in error or taken meanwhile`() {
        val alice = user()
        val bob = user()
        val noCredentials = object : Credentials { override val context = LoginContext.Basic() }
        // Credentials without a username and password leave the results with no core credentials.
        transactional { handler.persistAuthResults(XdUser.resolve(alice.id)!!, XdUser.resolve(alice.id)!!, emptyList(), noCredentials) }
        assertEquals(MergeDetailsException.HUB_CREDS_NOT_FOUND, mergeCode { handler.merge(alice, alice.id, emptyList(), emptyList(), true) })

        handler.authenticate(alice, alice.id, unique("new"), "short")
        // A refused password stores an error, which merge reports along with its id as a
        // parameter.
        val error = assertThrows(MergeDetailsException::class.java) { handler.merge(alice, alice.id, emptyList(), emptyList(), true) }
        assertEquals(MergeDetailsException.AUTH_ERROR to "auth.password.weak.tooShort", error.code to error.parameters["errorId"])

        // For both a plain username and an email, bob takes the username between alice's
        // authenticate and her merge. Merge then reports it as busy, by login or by email.
        for ((username, code) in listOf(unique("new") to MergeDetailsException.BUSY_LOGIN,
                unique("new") + "@example.org" to MergeDetailsException.BUSY_EMAIL)) {
            handler.authenticate(alice, alice.id, username, PASSWORD)
            createCoreDetails(bob, username)
            assertEquals(code, mergeCode { handler.merge(alice, alice.id, emptyList(), emptyList(), true) })
        }
        // Bob created his own credentials, so none of his details require a password change.
        assertFalse(XdPasswordUserDetails.filter { it.user eq XdUser.resolve(bob.id) }.asSequence().any { it.passwordChangeRequired })
    }
}
