package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * MainActivity's base activity.
 */
public class BaseActivity extends AppCompatActivity {
}
